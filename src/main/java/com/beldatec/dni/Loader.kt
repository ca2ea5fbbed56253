package com.beldatec.dni

import android.nfc.Tag

/**
 * Reads an identity document from a tag: opens the card with the first CAN that it accepts, then
 * reads it as the document type asks (readDni, readIresp40, readPassport, readCC); the files read
 * are then in mrtdCardInfoProp.
 */
class Loader private constructor(val mrtdCardInfoProp: DnieMrtd) {
    fun readDni() = mrtdCardInfoProp.readDni()

    fun readIresp40() = mrtdCardInfoProp.readIresp40()

    fun readPassport(mrzPrefix: String) = mrtdCardInfoProp.readPassport(mrzPrefix)

    fun readCC() = mrtdCardInfoProp.readCC()

    /** The holder's name: DG13's on a DNIe, else DG1's name and surname. */
    val fullName: String
        get() {
            val dg13 = mrtdCardInfoProp.EF("DG13")
            if (dg13.isNotEmpty()) return DG13(dg13).fullName
            val dg1 = mrtdCardInfoProp.dataGroup1
            return "${dg1.name} ${dg1.surname}".trim()
        }

    companion object {
        /** Without a tag the card is sought on the chip connection. */
        @JvmStatic
        fun initNullableArray(canList: Array<String>, tag: Tag?): Loader {
            val connection: BaseConnection = if (tag != null) NfcConnection(tag) else ChipConnection()
            return Loader(DnieMrtd(SmartCardMRTDConnection(connection, canList), JseCryptoHelper(), null))
        }
    }
}
