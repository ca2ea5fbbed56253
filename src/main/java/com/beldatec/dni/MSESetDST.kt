/*
 * Builds the data field of an MSE:Set DST or CT command from up to three DER objects, and raises
 * an IOException when the card reports the key missing. The constructor fixes P1 and P2; the
 * setters may run in any order before getData.
 */
package com.beldatec.dni

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERTaggedObject

class MSESetDST : ApduBuilder {

    private var do80KeyReference: ByteArray? = null
    private var do83KeyRefOrName: ByteArray? = null
    private var do84Path: ByteArray? = null


    enum class MSE_DST { DST_V, DST_C, CT }

    /**
     * P2 0xB6 selects the digital signature template, and CT switches it to 0xB8; DST_V uses P1
     * 0x81 for verification, while DST_C and CT use 0x41 for computation.
     */
    constructor(mse_dst_code: MSE_DST) : super(0x22, 0x00, 0xB6, "MSESetDST") {
        when (mse_dst_code) {
            MSE_DST.DST_V -> super.setP1(0x81)
            MSE_DST.DST_C -> super.setP1(0x41)
            // the confidentiality template, for PSO DECIPHER
            MSE_DST.CT -> { super.setP1(0x41); super.setP2(0xB8) }
        }
        Log.i( "Command.MSESetDST", "starts")
    }

    override fun checkErrors() {
        // Only 6A88 is treated as an error; every other status word passes.
        if (sw == 0x6a88) {
            errorMsg = "Referenced data not found. The selection failed as the public key is not available"
            throw IOException(errorMsg)
        }
    }

    override fun getData(): ByteArray {
        // The stream is presized to the combined length of the set objects, which are then written
        // as 80, 83, 84, skipping nulls.
        val b = ByteArrayOutputStream(
            (if ( do80KeyReference != null) do80KeyReference!!.size else 0) +
                    (if ( do83KeyRefOrName != null) do83KeyRefOrName!!.size else 0) +
                    (if (do84Path != null)  do84Path!!.size else 0)
        )
        for (src in  listOfNotNull(do80KeyReference, do83KeyRefOrName, do84Path)) {
            b.write(src)
        }
        return b.toByteArray()
    }

    fun setKeyReference(keyReference: ByteArray) {
        do80KeyReference = DERTaggedObject(false, 0, DEROctetString(keyReference)).getEncoded("DER")
    }

    fun setKeyRefOrName(keyRefOrName: ByteArray) {
        do83KeyRefOrName = DERTaggedObject(false, 3, DEROctetString(keyRefOrName)).getEncoded("DER")
    }

    /**
     * A null path leaves the 84 object out.
     */
    fun setPath(path: ByteArray?) {
        do84Path = path?.let { DERTaggedObject(false, 4, DEROctetString(it)).getEncoded("DER") }
    }
}
