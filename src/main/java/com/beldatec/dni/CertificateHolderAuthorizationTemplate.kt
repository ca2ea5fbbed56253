/*
 * Encodes the CHAT with the application tag 0x4C, implicitly, so the role identifier and then the
 * discretionary data follow the 7F4C tag directly, without an inner SEQUENCE header.
 */
package com.beldatec.dni

import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject

/** CHAT (tag 0x7F4C): the terminal role's identifier and its discretionary data. */
class CertificateHolderAuthorizationTemplate(
    private val role: ASN1ObjectIdentifier,
    private val data: DiscretionaryData,
) : ASN1Object() {
    override fun toASN1Primitive(): ASN1Primitive =
        DERTaggedObject(false, BERTags.APPLICATION, 0x4C, DERSequence(ASN1EncodableVector().apply { add(role); add(data) }))
}
