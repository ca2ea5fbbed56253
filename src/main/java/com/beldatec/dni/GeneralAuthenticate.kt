package com.beldatec.dni

import java.io.IOException
import org.bouncycastle.asn1.ASN1Encoding

class GeneralAuthenticate(chained: Boolean, data: DynamicAuthenticationData) : ApduBuilder(
    if (chained) 0x10 else 0,
    0x86,
    0,
    0,
    255,
    "GeneralAuthenticate"
) {
    /**
     * The authentication data is DER-encoded once at construction, so later changes to the source
     * object do not alter the command body.
     */
    private val data: ByteArray = data.toASN1Primitive().getEncoded(ASN1Encoding.DER)

    @Throws(CloneNotSupportedException::class)
    fun responseBytes(): ByteArray {
        val responseBytes = getResponseBytes()
        // A command with no response bytes yields an empty array rather than null.
        return if (responseBytes != null) {
            responseBytes.clone()
        } else {
            ByteArray(0)
        }
    }

    @Throws(IOException::class)
    override fun checkErrors() {
        // Status word 6984 is reported as a deactivated password and raised as an IOException;
        // all other status words pass without error.
        if (this.sw == 0x6984) {
            setErrorMsg("Reference data not usable. The password is deactivated")
            throw IOException(this.errorMsg)
        }
    }

    public override fun getData(): ByteArray? {
        return this.data
    }
}
