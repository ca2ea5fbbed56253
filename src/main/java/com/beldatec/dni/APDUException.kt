/*
 * Wraps a card status word as an IOException whose message and toString show it as four hex
 * digits.
 */
package com.beldatec.dni

import java.io.IOException

open class APDUException(val SW: Int) : IOException("SW: ${String.format("0x%04X", SW)}") {

    override fun toString(): String = "SWException(sw=${String.format("0x%04X", SW)})"

    companion object {
        private const val serialVersionUID = -1114043381519603316L
    }
}
