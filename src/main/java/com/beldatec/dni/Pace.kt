/*
 * Subclasses map y1 to X2 and y2 to a shared secret; nonce_s and b start null.
 */
package com.beldatec.dni

abstract class Pace {
    abstract fun getX1(): ByteArray
    abstract fun getX2(y1: ByteArray): ByteArray
    abstract fun getSharedSecret_K(y2: ByteArray): ByteArray
    var nonce_s: ByteArray? = null
    var b: ByteArray? = null
}
