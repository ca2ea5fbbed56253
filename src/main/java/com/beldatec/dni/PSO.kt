/*
 * Builds a command whose INS, P1 and P2 the constructor picks from the operation type and the
 * signature flag, carries a data field set afterwards, and turns two status words into
 * IOExceptions for signature computation.
 */
package com.beldatec.dni

import java.io.IOException

class PSO constructor(private val psoType: PSOType, signature: Boolean) :
    ApduBuilder("PSO") {
    private var data: ByteArray? = null

    init {
        if (psoType == PSOType.Verify_Certificate) {
            setINS(0x2A)
            setP1(0x00)
            setP2(if (signature) 0xBE else 0xAE)
        } else if (psoType == PSOType.Compute_Digital_Signature) {
            // With signature true this gives INS 2B, P1 02, P2 00; with false, INS 2A, P1 9E, P2
            // 9A.
            setINS(if (signature) 0x2B else 0x2A)
            setP1(if (signature) 0x02 else 0x9E)
            setP2(if (!signature) 0x9A else 0x00)
        } else if (psoType == PSOType.Decipher) {
            setINS(0x2A)
            setP1(0x80)
            setP2(0x86)
        }
    }

    enum class PSOType {
        Verify_Certificate,
        Compute_Digital_Signature,
        Decipher,
    }

    @Throws(IOException::class)
    override fun checkErrors() {
        // Other operation types, and any other status word, pass without error.
        if (psoType == PSOType.Compute_Digital_Signature) {
            if (sw == 0x6982) {
                setErrorMsg("Security status not satisfied. The terminal is not authorized to perform the protocol")
                throw IOException(errorMsg)
            } else if (sw == 0x6A80) {
                setErrorMsg("Incorrect parameters in data field. Provided data is invalid")
                throw IOException(errorMsg)
            }
        }
    }

    override fun getData(): ByteArray? {
        return data
    }

    fun setData(data: ByteArray) {
        this.data = data
    }
}
