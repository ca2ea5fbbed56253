package com.beldatec.dni

import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.DLApplicationSpecific

/**
 * Contains utility methods for dealing with Dynamic Authentication Data in smart cards.
 */
class DynamicAuthenticationData : ASN1Encodable {
    private val taggedObjects: MutableList<ASN1TaggedObject>

    /* ASN1Encodable implementation */
    override fun toASN1Primitive(): ASN1Primitive {
        val v = ASN1EncodableVector()
        for (taggedObject in taggedObjects) v.add(taggedObject)
        return DLApplicationSpecific(28, v)
    }

    /* Constructors */
    /**
     * Constructs a new empty Dynamic Authentication Data object with an initial size of 3.
     */
    constructor() {
        taggedObjects = ArrayList(3)
    }

    /**
     * Constructs a new Dynamic Authentication Data object with an initial size of 3 and adds a single data object with the specified tag.
     *
     * @param tagNo the tag number of the first data object.
     * @param array the first data object.
     */
    constructor(tagNo: Int, array: ByteArray) {
        taggedObjects = ArrayList(3)
        val data = DEROctetString(array)
        taggedObjects.add(DERTaggedObject(false, tagNo, data))
    }

    /**
     * Constructs a new Dynamic Authentication Data object with an initial size of 3 from an array of bytes.
     *
     * @param array the encoded object to be wrapped.
     */
    constructor(array: ByteArray) {
        taggedObjects = ArrayList(3)
        val p = ASN1Primitive.fromByteArray(array)
        val taggedObjectSeq = ASN1Sequence.getInstance((p as ASN1ApplicationSpecific).getObject(16))
        for (i in 0 until taggedObjectSeq.size()) {
            val taggedObject = taggedObjectSeq.getObjectAt(i) as ASN1TaggedObject
            taggedObjects.add(taggedObject)
        }
    }

    /**
     * Returns the contents of the data object with the given tag number.
     *
     * @param tagNo the tag number of the data object.
     * @return the data object contents, or null if no data object has that tag.
     */
    fun getDataObject(tagNo: Int): ByteArray? {
        for (taggedObject in taggedObjects) if (taggedObject.tagNo == tagNo) return ASN1OctetString.getInstance(taggedObject, false).octets
        return null
    }
}
