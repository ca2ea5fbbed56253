package com.beldatec.dniwallet.cardScan

import android.graphics.Rect
import java.util.Date

/**
 * A date read on the card: the line's text, the date, the line's box, inText true when the date
 * was found inside a longer text, and the field label's index (-1 when the line has none).
 */
data class CDT(val text: String, val date: Date, val box: Rect?, val inText: Boolean, val labelIndex: Int)
