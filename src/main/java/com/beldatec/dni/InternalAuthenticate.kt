package com.beldatec.dni

/**
 * INTERNAL AUTHENTICATE (INS 88): the terminal's random and the reference (CHR) of its
 * certificate; the card answers with its signature over them.
 */
class InternalAuthenticate(randomIfd: ByteArray, chrCCvIfd: ByteArray) : ApduBuilder(0x88, 0x00, 0x00, "InternalAuthenticate") {
    private val data = randomIfd + chrCCvIfd

    override fun checkErrors() {
        if (sw != 0x9000) throw APDUException(sw)
    }

    override fun getData(): ByteArray = data
}
