/*
 * Wraps a Sequence declared with one Identifier element type, exposing its first element's
 * octet-string bytes and printing them as hex.
 */
package com.beldatec.dni

import org.bouncycastle.util.encoders.Hex

class CommonCertificateAttributes : Sequence(arrayOf(Identifier::class.java)) {

    /**
     * Gets the identifier bytes.
     *
     * @return the identifier bytes
     */
    val identifierBytes: ByteArray
        get() = (getTypeAttributes(0) as? OctectString)
            ?.octectStringByteValue ?: throw IllegalStateException("No existe el identificador dentro del objeto")

    /**
     * Throws IllegalStateException via identifierBytes when element 0 is null or not an
     * OctectString.
     */
    override fun toString(): String = Hex.toHexString(identifierBytes)
}
