/*
 * Holds a card ATR with a bit mask, both copied on construction. Two ATRs match when they are the
 * same length and agree on every bit set in this object's mask. Hashing likewise covers only the
 * masked ATR bits, plus the mask itself.
 */
package com.beldatec.dni

import java.io.Serializable

class Atr(atrBytes: ByteArray, mask: ByteArray) : Serializable {
    companion object {
        @JvmField
        val serialVersionUID = 1L
    }
    private val atrBytes: ByteArray = atrBytes.copyOf()
    private val mask: ByteArray = mask.copyOf()

    override fun hashCode(): Int {
        // Only the masked bits of the ATR are hashed, as equals compares them.
        return this.hashBytes(ByteArray(atrBytes.size) { (atrBytes[it].toInt() and mask[it].toInt()).toByte() }) + this.hashBytes(this.mask)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Atr) {
            return false
        }
        if (other.atrBytes.size != this.atrBytes.size) {
            return false
        }

        var i = 0

        // Bytes only have to match where the mask has bits set
        while (true) {
            if (i >= this.atrBytes.size) {
                return true
            }

            // Only this object's mask is applied, to both sides. The mask must be at least as long
            // as atrBytes, or indexing throws.
            if ((this.atrBytes[i].toInt() and this.mask[i].toInt()) != (this.mask[i].toInt() and other.atrBytes[i].toInt())) {
                return false
            }
            i++
        }


    }

    /**
     * Uses the same 31-based polynomial as Arrays.hashCode(byte[]), adding signed byte values;
     * null gives 0 and an empty array gives 1.
     */
    private fun hashBytes(bytes: ByteArray?): Int {
        if (bytes == null) {
            return 0
        }
        val length = bytes.size
        var h = 1
        for (i in 0 until length) {
            h = 31 * h + bytes[i]
        } // for
        return h
    }
}
