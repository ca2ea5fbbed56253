package com.beldatec.dni

import java.security.cert.X509Certificate

/**
 * Card abstraction; private keys stay on the card and are used through references.
 */
interface CryptoCard {
    val certCAIntermedia: Array<X509Certificate>

    fun GetAliases(): Array<String>

    fun getCertificate(aliasCert: String): X509Certificate

    /**
     * Dado un alias de un certificado, obtiene la clave privada pero sin el
     * valor real de la clave privada, sino con el acceso a la clave.
     */
    fun getPrivateKeyRef(aliasCert: String): DnieMrtdPrivateKeyReference

    /**
     * Firma los datos con la referencia a una clave privada insertada en la
     * tarjeta.
     */
    fun signInternal(
        data: ByteArray,
        privKeyRef: DnieMrtdPrivateKeyReference
    ): ByteArray

    /**
     * Descifra un criptograma con la referencia a una clave privada insertada
     * en la tarjeta; la tarjeta quita el relleno.
     */
    fun decipherInternal(
        data: ByteArray,
        privKeyRef: DnieMrtdPrivateKeyReference
    ): ByteArray
}
