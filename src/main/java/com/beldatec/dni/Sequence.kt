package com.beldatec.dni

import asn1.Excluded
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence

/** DecoderObject compuesto por elementos. */
abstract class Sequence : DecoderObject {
    /** Elementos en los TypeAttributes. */
    private val typeAttributes: Array<DecoderObject?>

    /** Clases de los elementos TypeAttributes. */
    private val classes: Array<Class<*>>

    /**
     * TypeAttributes.
     *
     * @param classes Clases de los elementos del TypeAttributes.
     */
    constructor(classes: Array<Class<*>>) : super() {
        this.typeAttributes = arrayOfNulls(classes.size)
        // Copied so later changes to the caller's array do not alter decoding.
        this.classes = classes.copyOf()
    }

    @Throws(Asn1Exception::class)
    public override fun decodeValue() {
        // intentar recuperar cada objeto decodificado e instanciar el siguiente
        val derSequence: ASN1Sequence = ASN1Sequence.getInstance(this.rawDerValue)

        // Recuperar los DecoderObjects
        var pos1 = 0
        var actualDecoderObject: DecoderObject
        val encodables = derSequence.toArray()

        var i = 0
        // Walks two cursors: pos1 over the encoded elements and i over the expected classes,
        // stopping when either runs out; unfilled slots stay null.
        while (pos1 < encodables.size && i < classes.size) {
            val derValue = (encodables[pos1]as ASN1Primitive)
            val der = derValue.encoded
            // instanciar un objeto decodificador vinculado al byte decodificado
            try {
                actualDecoderObject =
                    classes[i].getDeclaredConstructor().newInstance() as DecoderObject
                // An Excluded class, or a context-specific private key attribute whose element
                // does not start with tag 0xA0, consumes a class but not an element, so pos1 is
                // held back to retry that element against the next class.
                if (actualDecoderObject is Excluded || (actualDecoderObject is CommonPrivateKeyAttributesContextSpecific && der[0] != 0xA0.toByte())) {
                    pos1--;
                } else {
                    actualDecoderObject.derValue = der
                    // agregar a los elementos de la secuencia
                    typeAttributes[i] = actualDecoderObject
                }
            } catch (e: Exception) {
                // Any failure to instantiate or assign is rethrown as Asn1Exception naming the
                // class that failed.
                throw Asn1Exception(
                    "No se ha podido instanciar un " +
                            classes[i].name + " en la secuencia: " + e, e
                )
            }
            i++
            pos1++
        }
    }

    /**
     * Obtiene el elemento en la posición `i` de la secuencia.
     *
     * @param i Posición del elemento.
     * @return Elemento en la posición `i` de la secuencia.
     * @throws IndexOutOfBoundsException Si `i` está por fuera del tamaño de la secuencia.
     */
    fun getTypeAttributes(i: Int): DecoderObject {
        // A null slot means the element was skipped or never reached during decoding, not an index
        // out of range.
        if (typeAttributes[i] == null) {
            throw IndexOutOfBoundsException("Elemento $i no decodificado")
        }
        return typeAttributes[i]!!
    }
}
