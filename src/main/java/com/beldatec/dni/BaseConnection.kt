/*
 * Contract for a card link: open it, query its state and ATR, exchange command and response APDUs,
 * and close it, with I/O failures raised as IOException.
 */
package com.beldatec.dni

import java.io.IOException

interface BaseConnection {
    fun isOpen(): Boolean
    fun getAtr(): ByteArray?

    @Throws(IOException::class)
    fun open()

    @Throws(IOException::class)
    fun close()

    @Throws(IOException::class, CloneNotSupportedException::class)
    fun sendApdu(bytes: CommandAPDU): ResponseAPDU
}
