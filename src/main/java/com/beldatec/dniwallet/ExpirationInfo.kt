package com.beldatec.dniwallet

import android.graphics.Color

/**
 * How the document view tells the document's expiry: an icon character, a text and their colour
 * (red once expired, amber within 30 days, green otherwise).
 */
class ExpirationInfo(model: NFCModel) {
    val color: Int
    val icon: String
    val text: String

    init {
        val days = model.dni_DaysToExpiration()
        // Day 0 and day 30 both still show "expires in". From 31 days on, the green text shows the
        // expiry date joined with ".".
        when {
            days < 0 -> { color = Color.RED; icon = "!"; text = Strings.get(R.string.expired) }
            days <= 30 -> { color = Color.rgb(255, 191, 0); icon = "!"; text = Strings.get(R.string.expires_in_days).replace("[DAYS]", days.toString()) }
            else -> { color = Color.GREEN; icon = "*"; text = Strings.get(R.string.valid_until).replace("[DATE]", model.dni_ExpiryDate(".")) }
        }
    }
}
