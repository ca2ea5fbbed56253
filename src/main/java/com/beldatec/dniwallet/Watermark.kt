package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.sin

/**
 * A copy of the image with the text repeated along wavy diagonal lines over all of it, in
 * translucent white with a dark outline so it shows on light and dark parts. Blank text gives a
 * plain copy.
 */
fun addWavyTextMask(bitmap: Bitmap, text: String): Bitmap {
    // A mutable ARGB copy is needed to draw on, and it leaves the source bitmap untouched.
    val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    if (text.isBlank()) return out
    val canvas = Canvas(out)
    // The text height is 1/14 of the image height; for example, 1400 px gives 100 px.
    val size = out.height / 14f
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 255, 255, 255); textSize = size }
    val stroke = Paint(fill).apply { color = Color.argb(90, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = size / 16 }
    // The line is repeated to span at least twice the width, because the rotated paths run from
    // -width/2 to 1.5 * width.
    val line = (text + "   ").repeat((out.width * 2 / fill.measureText(text + "   ")).toInt() + 1)
    canvas.rotate(-20f, out.width / 2f, out.height / 2f)
    var y = -out.height / 2f
    while (y < out.height * 1.5f) {
        val path = Path()
        var x = -out.width / 2f
        path.moveTo(x, y)
        // The wave's amplitude is a third of the text size, and its period is 2π * 60, about 377
        // px.
        while (x < out.width * 1.5f) { x += 8f; path.lineTo(x, y + sin(x / 60.0).toFloat() * size / 3) }
        canvas.drawTextOnPath(line, path, 0f, 0f, fill)
        canvas.drawTextOnPath(line, path, 0f, 0f, stroke)
        y += size * 2.5f
    }
    return out
}
