package com.beldatec.dni

/** EXTERNAL AUTHENTICATE (INS 82): the terminal's authentication data for the card to check. */
class ExternalAuthenticate(private val data: ByteArray, le: Int) : ApduBuilder(0x00, 0x82, 0x00, 0x00, le, "ExternalAuthenticate") {
    override fun checkErrors() {
        if (sw != 0x9000) throw APDUException(sw)
    }

    override fun getData(): ByteArray = data
}
