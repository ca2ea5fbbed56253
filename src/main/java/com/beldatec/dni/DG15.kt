/*
 * Stores its own copy of the input bytes, empty if none.
 */
package com.beldatec.dni

class DG15(rawBytes: ByteArray) {
    val bytes: ByteArray = if (rawBytes.isNotEmpty()) rawBytes.copyOf() else ByteArray(0)
}
