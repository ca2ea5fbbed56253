package com.beldatec.dni

import org.bouncycastle.asn1.ASN1Sequence

/** SEQUENCE OF elements of one class. */
open class SequenceOf(private val clazz: Class<*>) : DecoderObject() {
    private val elements = ArrayList<DecoderObject>()

    override fun decodeValue() {
        elements.clear()
        for (element in ASN1Sequence.getInstance(rawDerValue)) {
            elements.add((clazz.getDeclaredConstructor().newInstance() as DecoderObject).also { it.derValue = element.toASN1Primitive().encoded })
        }
    }

    val elementCount: Int
        get() = elements.size

    fun getElementAt(i: Int): DecoderObject = elements[i]
}
