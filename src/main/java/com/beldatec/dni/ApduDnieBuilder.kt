package com.beldatec.dni

/** Commands proper to the DNIe. */
class ApduDnieBuilder {
    /** GET CHIP INFO (INS B8) with the class byte given: the chip's serial number, 7 bytes. */
    class GetChipInfoApduCommand(cla: Int) : ApduBuilder(cla, 0xB8, 0x00, 0x00, 7, "GetChipInfo") {
        /**
         * Only 9000 is accepted. The header then carries Le 07 and no data.
         */
        override fun checkErrors() {
            if (sw != 0x9000) throw APDUException(sw)
        }

        override fun getData(): ByteArray? = null
    }
}
