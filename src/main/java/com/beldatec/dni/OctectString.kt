package com.beldatec.dni

import org.bouncycastle.asn1.ASN1OctetString

/**
 * Descodificación de una estructura de datos básica SDO
 * que codifica un OctectString junto con su cabecera.
 */
open class OctectString : DecoderObject() {
    /** SDO de tipo OctectString  */
    private var value: ByteArray? = null

    override fun decodeValue() {
        // Parsing fails if rawDerValue is not a DER OCTET STRING.
        value = ASN1OctetString.getInstance(rawDerValue).octets
    }

    /**
     * @return valor del SDO OctectString como array de bytes.
     */
    val octectStringByteValue: ByteArray
        get() = value?.copyOf() ?: throw IllegalStateException("OctectString no inicializado")
}
