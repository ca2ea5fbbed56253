/*
 * Parses rawDerValue as a DER BIT STRING through Bouncy Castle and stores its bytes in
 * defaultTagBytes.
 */
package com.beldatec.dni

import java.io.IOException
import org.bouncycastle.asn1.ASN1BitString
import org.bouncycastle.asn1.ASN1Primitive

abstract class BitString : DecoderObject() {

    @Throws(IOException::class)
    override fun decodeValue() {
        val bitString = ASN1Primitive.fromByteArray(rawDerValue) as ASN1BitString
        defaultTagBytes = bitString.bytes
    }
}
