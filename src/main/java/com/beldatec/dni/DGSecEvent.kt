/*
 * Decodes the raw bytes with the platform charset as a timestamp such as "20210305120000+0100" and
 * exposes it as date. Empty or unparseable input leaves date null.
 */
package com.beldatec.dni

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DGSecEvent(rawBytes: ByteArray) {
    private var text: String? = null
    var date: Date? = null
        private set

    init {
        if (rawBytes.isNotEmpty()) {
            try {
                text = String(rawBytes)
                // Locale.ENGLISH keeps the numeric pattern independent of the device locale.
                val df: DateFormat = SimpleDateFormat("yyyyMMddHHmmssZ", Locale.ENGLISH)
                var d: Date? = null
                try { d = df.parse(text!!) } catch (ignore: ParseException) { }
                date = d
            } catch (e: Exception) { }
        }
    }
}
