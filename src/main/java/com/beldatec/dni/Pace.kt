package com.beldatec.dni

abstract class Pace {
    abstract fun getX1(): ByteArray
    abstract fun getX2(publicKey_PCD: ByteArray): ByteArray
    abstract fun getSharedSecret_K(publicKey_PCD: ByteArray): ByteArray
    /**
     * nonce_s and b start null; nothing in this class assigns them.
     */
    var nonce_s: ByteArray? = null
    var b: ByteArray? = null
}
