package com.beldatec.dni

import org.bouncycastle.asn1.ASN1TaggedObject

/**
 * An explicitly tagged [n] element: the tagged content is decoded with the class given, which
 * decoderObject then holds. Content of a class that is no DecoderObject is kept undecoded.
 */
open class ContextSpecific(private val clazz: Class<*>) : DecoderObject() {
    private var inner: DecoderObject? = null

    /**
     * Throws whenever clazz is no DecoderObject, because inner then stays null.
     */
    val decoderObject: DecoderObject
        get() = inner ?: throw IllegalStateException("Objeto ${clazz.simpleName} no decodificado")

    override fun decodeValue() {
        // Reads explicit tagging only: the object inside the tag is re-encoded as DER and handed
        // on.
        val content = ASN1TaggedObject.getInstance(rawDerValue).explicitBaseObject.toASN1Primitive().encoded
        if (DecoderObject::class.java.isAssignableFrom(clazz)) {
            // A class without a no-argument constructor fails here, and setDerValue reports it as
            // Asn1Exception.
            inner = (clazz.getDeclaredConstructor().newInstance() as DecoderObject).also { it.derValue = content }
        }
    }
}
