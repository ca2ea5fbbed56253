/*
 * Decodes a DER INTEGER as soon as its value is set; reading value or toString before that throws.
 */
package com.beldatec.dni

import org.bouncycastle.asn1.ASN1Integer
import java.math.BigInteger

/** DER INTEGER. */
class DerInteger : DecoderObject() {
    lateinit var value: BigInteger
        private set

    override fun decodeValue() {
        value = ASN1Integer.getInstance(rawDerValue).value
    }

    override fun toString(): String = value.toString()
}
