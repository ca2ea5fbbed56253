package com.beldatec.dni

import org.bouncycastle.asn1.ASN1Set

/** One relative distinguished name of an X.500 name (a SET of attribute type and value). */
class RdnSequence : DecoderObject() {
    override fun decodeValue() {
        ASN1Set.getInstance(rawDerValue)
    }
}
