package com.beldatec.dni

import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.BERTags

/** Discretionary data of a CHAT: [APPLICATION 19] OCTET STRING (tag 0x53), the role's rights. */
class DiscretionaryData(private val data: ByteArray) : ASN1Object() {
    /**
     * The implicit tag replaces the OCTET STRING tag: 0x53, then the length and the data.
     */
    override fun toASN1Primitive(): ASN1Primitive = DERTaggedObject(false, BERTags.APPLICATION, 0x13, DEROctetString(data))
}
