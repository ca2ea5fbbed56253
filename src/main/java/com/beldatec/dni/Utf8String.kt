package com.beldatec.dni

import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1String

/**
 * UTF8String datatype store any unicode character in utf8 format.
 * It is a 8 bit encoded format, so each character is stored as a set of bytes:
 *
 * 1) 1 Byte when  00000000 00000000 00000000 0zzzzzzz  was the ordered bit format
 * 2) 2 Bytes when 00000000 00000000 00000yyy yyzzzzzz  was the ordered bit format
 * 3) 3 Bytes when 00000000 00000000 xxxxyyyy yyzzzzzz  was the ordered bit format
 * 4) 4 Bytes when 00000000 000wwwxx xxxxyyyy yyzzzzzz  was the ordered bit format
 */
class Utf8String : DecoderObject() {
    private var stringValue: String? = null

    override fun decodeValue() {
        // rawDerValue must hold one complete DER-encoded primitive that implements ASN1String, or
        // the cast throws ClassCastException.
        stringValue = (ASN1Primitive.fromByteArray(rawDerValue) as ASN1String).string
    }

    override fun toString(): String {
        // Throws NullPointerException if decodeValue has not run first.
        return stringValue!!
    }
}
