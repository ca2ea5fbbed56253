package com.beldatec.dniwallet.cardScan

import android.graphics.Rect
import java.util.Date

/**
 * A date read on the card: t the line's text, d the date, b the line's box, s true when the date
 * was found inside a longer text, dt the field label's index (-1 when the line has none).
 */
data class CDT(val t: String, val d: Date, val b: Rect?, val s: Boolean, val dt: Int)
