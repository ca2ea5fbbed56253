/*
 * Decodes DER bytes into an ASN.1 object identifier and prints it by its RFC 4519 attribute name.
 */
package com.beldatec.dni

import java.util.Locale

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.x500.style.RFC4519Style

class ObjectIdentifier : DecoderObject() {
    private lateinit var oid: ASN1ObjectIdentifier

    override fun decodeValue() {
        oid = ASN1Primitive.fromByteArray(rawDerValue) as ASN1ObjectIdentifier
    }

    override fun toString(): String {
        val displayName = RFC4519Style.INSTANCE.oidToDisplayName(oid)
        // Names are upper-cased; an identifier with no known name prints in dotted form.
        return displayName?.uppercase(Locale.ROOT) ?: oid.toString()
    }
}
