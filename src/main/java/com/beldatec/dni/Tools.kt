package com.beldatec.dni

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build
import android.system.Os
import android.util.Log

import com.beldatec.dniwallet.PrivacyId
import com.beldatec.dniwallet.renderPrivacyBlock

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * Date, file and text-drawing helpers, partly backed by the `dniwallet`
 * native library.
 */
object Tools {
    /** Glyph drawn in place of the digit '1' in the DNI 4.0 number block. */
    private val dniOneBump: String = "\u0587"

    /**
     * Must run before any native export below or getTypeface is called.
     */
    init {
        System.loadLibrary("dniwallet")
    }

    /** Converts `YYMMDD` to `DD<sep>MM<sep>YYYY`. With [fullyear] the century
     *  is added (year > 21 ⇒ 19xx, else 20xx); otherwise the two-digit year
     *  is zero-padded to four digits. */
    @JvmStatic fun YYMMDDToDDMMYYYY(YYMMDD: String, sep: String, fullyear: Boolean): String {
        var year = Integer.parseInt(YYMMDD.substring(0, 2))
        // Two-digit years up to 21 map to 2000-2021 and 22-99 to 1922-1999; for example "850312"
        // gives "12/03/1985" with "/" as separator.
        year = if (fullyear) year + if (year > 21) 1900 else 2000 else year
        return String.format(
            Locale.ENGLISH,
            "%02d%s%02d%s%04d",
            Integer.parseInt(YYMMDD.substring(4, 6)),
            sep,
            Integer.parseInt(YYMMDD.substring(2, 4)),
            sep,
            year
        )
    }

    /** Parses a `dd MM yyyy` date-string into a `java.util.Date`, or `null`
     *  on parse error. */
    @JvmStatic fun ddmmyyyyToDate(ddmmyyyy: String): Date? {
        val sdf = SimpleDateFormat("dd MM yyyy", Locale.ENGLISH)
        try {
            return sdf.parse(ddmmyyyy)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /** Returns `true` if the file existed (and was deleted), `false` otherwise. */
    @JvmStatic fun deleteFile(pathname: String): Boolean {
        val file = File(pathname)
        return file.exists() && file.delete()
    }

    /** Formats an expiry date as `yyyy-MM-dd`. Returns `null` for the
     *  no-expiry marker date and for dates later than now. */
    @JvmStatic fun expDate2String(date: Date): String? {
        // Compared by value, so any date equal to the 1999-01-01 marker counts as no expiry; when
        // the marker cannot be parsed it is null and never matches.
        if (date == noExpiryDate()) {
            return null
        }
        val now = Calendar.getInstance().time
        // A future expiry yields null, so only dates already past or equal to now are formatted.
        if (date.time > now.time) {
            return null
        }
        return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
    }

    /** Downloads and decodes a bitmap, or returns `null` on I/O error. */
    @JvmStatic fun getBitmapFromURL(src: String): Bitmap? {
        return try {
            val connection = URL(src).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            BitmapFactory.decodeStream(input)
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic fun getCacheDir(): String? = Os.getenv("Y23")

    @JvmStatic fun getFilesDir(): String? = Os.getenv("E74")

    @JvmStatic fun getCalendar(date: Date): Calendar {
        val calendar = Calendar.getInstance(Locale.US)
        calendar.time = date
        return calendar
    }

    /** Absolute difference between the two dates in whole days. */
    @JvmStatic fun getDiffDays(first: Date, last: Date): Int {
        val diff = Math.abs(last.time - first.time)
        // Truncates to whole days, so 47 hours counts as 1 day.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toInt()
    }

    /** Number of full years from [first] to [last]. */
    @JvmStatic fun getDiffYears(first: Date, last: Date): Int {
        val firstCal = getCalendar(first)
        val lastCal = getCalendar(last)
        var diff = lastCal.get(Calendar.YEAR) - firstCal.get(Calendar.YEAR)
        // Subtracts a year when the anniversary in last's year has not yet been reached;
        // 2000-06-15 to 2010-06-14 gives 9.
        if (firstCal.get(Calendar.MONTH) > lastCal.get(Calendar.MONTH) ||
            (firstCal.get(Calendar.MONTH) == lastCal.get(Calendar.MONTH) &&
                firstCal.get(Calendar.DATE) > lastCal.get(Calendar.DATE))
        ) {
            diff--
        }
        return diff
    }

    /** Loads a bundled font decoded by the native library. On API 29+ it is
     *  built from memory; otherwise (or if that fails) it is written to the
     *  cache directory and loaded from there. Returns `null` on any error. */
    @JvmStatic fun getTypeface(fontName: String, index: Int): Typeface? {
        try {
            // The font bytes come from the native library by index; fontName is only used to name
            // the cached file.
            val bytes = webpdecode(null, index) ?: return null
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    val buffer = ByteBuffer.allocateDirect(bytes.size)
                    buffer.put(bytes)
                    // Flip resets the position to zero so Font.Builder reads the bytes just
                    // written.
                    buffer.flip()
                    val font = Font.Builder(buffer).build()
                    val family = FontFamily.Builder(font).build()
                    return Typeface.CustomFallbackBuilder(family).build()
                } catch (t: Throwable) {
                }
            }
            val cacheDir = getCacheDir() ?: throw IllegalArgumentException("Y23 env var is null")
            val file = File(File(cacheDir), "$fontName.ttf")
            // An existing cached file is reused as is, so a changed font under the same name is
            // not rewritten.
            if (!file.exists()) {
                BufferedOutputStream(FileOutputStream(file)).use { it.write(bytes) }
            }
            return Typeface.createFromFile(file)
        } catch (e: Exception) {
            return null
        }
    }

    /** Marker date used for documents without expiry. */
    @JvmStatic fun noExpiryDate(): Date? {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'", Locale.ENGLISH)
        try {
            return sdf.parse("1999-01-01T00:00:00.00Z")
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /** Reads `config.txt` from the app's files; every line is prefixed with
     *  a newline. Returns an empty string on error. */
    @JvmStatic fun readFromFile(context: Context): String {
        try {
            val inputStream = context.openFileInput("config.txt")
            if (inputStream != null) {
                val reader = BufferedReader(InputStreamReader(inputStream))
                val builder = StringBuilder()
                inputStream.use { while (true) {
                    val line = reader.readLine() ?: break
                    // The newline comes before each line, so a non-empty result starts with "\n"
                    // and has no trailing one.
                    builder.append("\n")
                    builder.append(line)
                } }
                return builder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("login activity", "File not found: " + e.message)
        } catch (e: IOException) {
            Log.e("login activity", "Can not read file: " + e.message)
        }
        return ""
    }

    /** Returns the contents of the first file entry in the given slice of a
     *  zip archive, or `null`. */
    @JvmStatic fun unzip(zip: ByteArray, offset: Int, length: Int): ByteArray? {
        try {
            // Reads only bytes offset to offset + length of the array.
            val stream = ZipInputStream(ByteArrayInputStream(zip, offset, length))
            var entry = stream.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read == -1) {
                            // Returns as soon as the first non-directory entry ends; later entries
                            // are ignored and this path leaves the stream unclosed.
                            return out.toByteArray()
                        }
                        out.write(buffer, 0, read)
                    }
                }
                entry = stream.nextEntry
            }
            stream.close()
        } catch (e: Exception) {
        }
        return null
    }

    /** Writes [content] to [fileName] below the files directory, creating
     *  parent directories. Returns `false` on any error. */
    @JvmStatic fun writeToFile(fileName: String, content: ByteArray): Boolean {
        try {
            val filesDir = getFilesDir() ?: throw IllegalArgumentException("E74 env var is null")
            val file = File(File(filesDir), fileName)
            // Parent directories are created so fileName may contain subdirectories.
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { it.write(content) }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /** Draws the nine-character DNI 4.0 number with per-glyph offsets and
     *  scaling, or a redaction box over its extent when the field is not
     *  shown. [mirror] flips the drawing horizontally around its centre. */
    fun drawDNI40TextBumpedRedact(
        canvas: Canvas,
        string: String?,
        x: Float = 800f,
        y: Float = 144f,
        typeface: Typeface?,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
        privacy: PrivacyId,
        redaction: RedactionStyle = RedactionStyle(),
        fontSize: Float = 17.5f,
        spacing: Float = -1f,
        mirror: Boolean = false,
    ) {
        // The field is shown when its PrivacyId is in either the mandatory or the optional render
        // set; anything else is redacted.
        val visible = renderPrivacyBlock.mandatory.contains(privacy) ||
            renderPrivacyBlock.optional.contains(privacy)

        val stringValue = string?.takeIf { it.isNotBlank() }
        // A hidden field without a value draws nothing.
        if (stringValue == null && !visible) {
            return
        }
        // Placeholder number used to size the row when there is no value.
        val measuredValue = stringValue ?: "123456789"

        // Per-glyph horizontal offsets (in units of fontSize / 7.2) and
        // per-glyph horizontal and vertical scale factors.
        val spaceX = floatArrayOf(0f, 4.4f, 8.8f, 13.5f, 18.4f, 24.3f, 29.4f, 33.8f, 37.7f)
        val scaleXA = floatArrayOf(1f, 1f, 1.1f, 1.2f, 1.4f, 1.2f, 1.1f, 1f, 1f)
        val scaleXB = floatArrayOf(1f, 1.1f, 1.3f, 1.7f, 1.8f, 1.7f, 1.3f, 1.1f, 1f)
        val redactChars = 9
        val measuredLength = Math.min(redactChars, measuredValue.length)
        val lineMetrics = Paint(Paint.ANTI_ALIAS_FLAG)
        lineMetrics.style = Paint.Style.FILL
        if (typeface != null) lineMetrics.typeface = typeface
        lineMetrics.textSize = fontSize
        lineMetrics.color = Color.parseColor("#2D1E12")
        lineMetrics.alpha = 102
        lineMetrics.textAlign = Paint.Align.LEFT
        lineMetrics.isSubpixelText = true
        lineMetrics.isLinearText = true
        val fm = lineMetrics.fontMetrics

        // The row is laid out in canvas units: x offsets are multiplied by scaleX and the baseline
        // by scaleY, so callers pass unscaled card coordinates.
        val baseline = y * scaleY
        // Converts the spaceX table into pixels; at the default fontSize of 17.5 one unit is about
        // 2.43, so the last glyph sits about 91.6 px right of x.
        val unit = fontSize / 7.2f
        val left = (spaceX[0] * unit + x) * scaleX
        var right = left
        for (i in 0 until redactChars) {
            val str = if (i < measuredLength) measuredValue[i] else ' '
            val str2 = if (str == '1') dniOneBump else "$str"
            // The right edge of each glyph is its scaled width plus its scaled start; the largest
            // over all nine slots gives the row's extent, so a short value still measures as nine
            // slots padded with spaces.
            val candidate = lineMetrics.measureText(str2) * scaleXA[i] + (i * spacing + (spaceX[i] * unit + x)) * scaleX
            if (candidate > right) right = candidate
        }
        // Clamped at zero so a negative spacing that pulls every glyph left of the first one
        // cannot give a negative width.
        val widthFrac = Math.max(0f, right - left)
        // Vertical extent of the row, taking each glyph's vertical scale into account.
        var tightTop = Float.POSITIVE_INFINITY
        var tightBottom = Float.NEGATIVE_INFINITY
        for (i in 0 until redactChars) {
            // Ascent is negative, so multiplying by the larger scaleXB factors of the middle
            // glyphs raises the top; the box covers the tallest glyph, not the first.
            val t = fm.ascent * scaleXB[i] + baseline
            val b = fm.descent * scaleXB[i] + baseline
            if (t < tightTop) tightTop = t
            if (b > tightBottom) tightBottom = b
        }
        val pivotX = widthFrac / 2f + left
        val saved = canvas.save()
        try {
            // Mirroring is applied before both branches so the redaction box and the glyphs flip
            // around the same pivot, the horizontal centre of the measured row at the baseline.
            if (mirror) canvas.scale(-1f, 1f, pivotX, baseline)
            if (!visible) {
                val rectLeft = left - redaction.horizontalPaddingPx
                val rectRight = left + widthFrac + redaction.horizontalPaddingPx
                val rectTop = tightTop - redaction.verticalPaddingPx
                val rectBottom = tightBottom + redaction.verticalPaddingPx
                val fill = Paint(Paint.ANTI_ALIAS_FLAG)
                fill.style = Paint.Style.FILL
                fill.color = redaction.color
                val rf = RectF(rectLeft, rectTop, rectRight, rectBottom)
                if (redaction.roundedCorners) canvas.drawRoundRect(rf, redaction.cornerRadiusPx, redaction.cornerRadiusPx, fill)
                else canvas.drawRect(rf, fill)
            } else {
                // Not reachable with a null value, because a null value with a visible field still
                // returns here without drawing; the early return above only covers the hidden
                // case.
                val str = stringValue ?: return
                val len = Math.min(redactChars, str.length)
                for (i in 0 until redactChars) {
                    val ch = if (i < len) str[i] else ' '
                    val charStr: String = if (ch == '1') dniOneBump else "$ch"
                    // Uses the per-glyph draw with scaleXA as horizontal and scaleXB as vertical
                    // factor, matching the measurement pass so the drawn row fits the measured
                    // extent.
                    drawText(canvas, charStr, (i * spacing + (spaceX[i] * unit + x)) * scaleX, baseline, scaleXA[i], scaleXB[i], 0f, lineMetrics)
                }
            }
        } finally {
            // Restores the mirror transform even if drawing throws, so later drawing on this
            // canvas is not flipped.
            canvas.restoreToCount(saved)
        }
    }

    // --- Native exports ---
    @JvmStatic
    external fun setDebug(debug: Int)

    @JvmStatic
    external fun adjustPalette(palette: ByteArray): ByteArray

    @JvmStatic
    external fun convertPalete(source: ByteArray, target: ByteArray, count: Int)

    @JvmStatic
    external fun webpdecode(source: Any?, index: Int): ByteArray?

    @JvmStatic
    external fun jpg2decode(data: ByteArray): Bitmap?

    /** Draws text with a leading offset that compensates for Paint’s leading
     *  bearing, then restores the canvas — leaves no transform leaking on
     *  exit. */
    @JvmStatic
    fun drawText(canvas: Canvas, txt: String?, x: Float, y: Float, paint: Paint) {
        if (txt == null || txt.isEmpty()) return
        val count = canvas.save()
        try {
            val r = Rect()
            paint.getTextBounds(txt, 0, txt.length, r)
            // Subtracting the bounds' left edge places the ink, not the advance origin, at x.
            canvas.drawText(txt, x - r.left, y, paint)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    /** Right-aligned variant: positions the text so its right edge sits at
     *  `x` px. No-op on null/empty. */
    @JvmStatic
    fun drawTextFromRight(canvas: Canvas, txt: String?, x: Float, y: Float, paint: Paint) {
        if (txt == null || txt.isEmpty()) return
        val r = Rect()
        paint.getTextBounds(txt, 0, txt.length, r)
        // drawText puts the ink's left edge at the x it is given, so the ink's width is subtracted
        // for the ink to end at x.
        drawText(canvas, txt, x - r.width(), y, paint)
    }

    /** Draws text with its own paint, scaled by ([scaleX], [scaleY]) and
     *  rotated by [degrees], using [LetterSpacingSpan] for letter spacing. */
    @JvmStatic
    fun drawText(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        typeface: Typeface,
        textSize: Float,
        color: Int,
        scaleX: Float, scaleY: Float, degrees: Float,
        letterSpacing: Int,
        align: Paint.Align?,
    ) {
        if (txt == null || txt.isEmpty()) return
        val paint = Paint()
        if (align != null) paint.textAlign = align
        paint.style = Paint.Style.FILL
        paint.typeface = typeface
        paint.isAntiAlias = true
        paint.color = color
        paint.textSize = textSize
        val m = Matrix()
        m.postScale(scaleX, scaleY)
        if (degrees != 0f) m.postRotate(degrees)
        val count = canvas.save()
        canvas.concat(m)
        // The matrix scales the canvas first, so dividing by the scale keeps the text at the
        // unscaled position (x, y); a zero scale divides by zero.
        val tx = x / scaleX
        val ty = y / scaleY
        try {
            canvas.translate(tx, ty)
            val span = LetterSpacingSpan()
            span.spacing(letterSpacing)
            span.draw(canvas, txt, 0, txt.length, 0f, 0, 0, 30, paint)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    /** Draws text scaled by ([sX], [sY]) and rotated by [degrees] at
     *  ([x], [y]). */
    @JvmStatic
    fun drawText(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        sX: Float, sY: Float, degrees: Float,
        paint: Paint?,
    ) {
        if (txt == null || txt.isEmpty()) return
        val m = Matrix()
        m.postScale(sX, sY)
        if (degrees != 0f) m.postRotate(degrees)
        val count = canvas.save()
        canvas.concat(m)
        val tx = x / sX
        val ty = y / sY
        try {
            canvas.translate(tx, ty)
            val r = Rect()
            paint?.getTextBounds(txt, 0, txt.length, r)
            // A null paint throws here after the canvas was saved; the finally block still
            // restores it.
            canvas.drawText(txt, 0f, 0f, paint!!)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    /** Draws [txt] at ([x],[y]) if [visible] is true; otherwise paints a
     *  solid rectangle of at least [RedactionStyle.minWidthPx] over the
     *  text's area. */
    fun drawTextOrRedact(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        textPaint: Paint,
        visible: Boolean,
        redaction: RedactionStyle = RedactionStyle(),
    ) {
        val metrics = textPaint.fontMetrics
        val measured = textPaint.measureText(txt ?: "")
        // minWidthPx keeps the box visible for empty or short text.
        val width = Math.max(redaction.minWidthPx, measured)
        if (visible) {
            drawText(canvas, txt, x, y, textPaint)
            return
        }
        val rl = x - redaction.horizontalPaddingPx
        val rr = x + width + redaction.horizontalPaddingPx
        // With the default vertical padding of -4 the box is 4 px shorter than ascent-to-descent
        // on each side.
        val rt = y + metrics.ascent - redaction.verticalPaddingPx
        val rb = y + metrics.descent + redaction.verticalPaddingPx
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        fill.style = Paint.Style.FILL
        fill.color = redaction.color
        val rf = RectF(rl, rt, rr, rb)
        if (redaction.roundedCorners) canvas.drawRoundRect(rf, redaction.cornerRadiusPx, redaction.cornerRadiusPx, fill)
        else canvas.drawRect(rf, fill)
    }

    /** Right-aligned variant of [drawTextOrRedact]. */
    fun drawTextFromRightRedact(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        textPaint: Paint,
        visible: Boolean,
        redaction: RedactionStyle = RedactionStyle(),
    ) {
        val measured = textPaint.measureText(txt ?: "")
        val width = Math.max(redaction.minWidthPx, measured)
        // Shifting left by the same width used for the box makes the text or box end at x in both
        // cases.
        drawTextOrRedact(canvas, txt, x - width, y, textPaint, visible, redaction)
    }

    /** Shows the text if [privacy] is in the mandatory or optional render
     *  set, otherwise redacts it. */
    fun drawTextOrRedact(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        textPaint: Paint,
        privacy: PrivacyId,
        redaction: RedactionStyle = RedactionStyle(),
    ) {
        drawTextOrRedact(
            canvas, txt, x, y, textPaint,
            renderPrivacyBlock.mandatory.contains(privacy) || renderPrivacyBlock.optional.contains(privacy),
            redaction
        )
    }

    /** Right-aligned, privacy-aware variant. */
    fun drawTextFromRightRedact(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        textPaint: Paint,
        privacy: PrivacyId,
        redaction: RedactionStyle = RedactionStyle(),
    ) {
        drawTextFromRightRedact(
            canvas, txt, x, y, textPaint,
            renderPrivacyBlock.mandatory.contains(privacy) || renderPrivacyBlock.optional.contains(privacy),
            redaction
        )
    }

    /** Scaled and rotated variant of [drawTextOrRedact]. */
    fun drawTextOrRedact(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        sX: Float, sY: Float, degrees: Float,
        textPaint: Paint,
        visible: Boolean,
        redaction: RedactionStyle = RedactionStyle(),
    ) {
        val m = Matrix()
        m.postScale(sX, sY)
        if (degrees != 0f) m.postRotate(degrees)
        val count = canvas.save()
        canvas.concat(m)
        // As in the other scaled helpers, the position is divided by the scale so (x, y) stays in
        // unscaled canvas coordinates; the redaction box is then drawn at the origin under the
        // scale and rotation.
        val tx = x / sX
        val ty = y / sY
        try {
            canvas.translate(tx, ty)
            drawTextOrRedact(canvas, txt, 0f, 0f, textPaint, visible, redaction)
        } finally {
            // Restores the scale, rotation and translation even if drawing throws.
            canvas.restoreToCount(count)
        }
    }

    /** Scaled, rotated and privacy-aware variant of [drawTextOrRedact]. */
    fun drawTextOrRedact(
        canvas: Canvas,
        txt: String?,
        x: Float, y: Float,
        sX: Float, sY: Float, degrees: Float,
        textPaint: Paint,
        privacy: PrivacyId,
        redaction: RedactionStyle = RedactionStyle(),
    ) {
        drawTextOrRedact(
            canvas, txt, x, y, sX, sY, degrees, textPaint,
            renderPrivacyBlock.mandatory.contains(privacy) || renderPrivacyBlock.optional.contains(privacy),
            redaction
        )
    }

    /** Style of the box drawn over hidden text. Paddings, minimum width and
     *  corner radius are in pixels; a negative padding shrinks the box. */
    data class RedactionStyle(
        val horizontalPaddingPx: Float = 0f,
        val verticalPaddingPx: Float = -4f,
        val minWidthPx: Float = 0f,
        val roundedCorners: Boolean = false,
        val cornerRadiusPx: Float = 3f,
        val color: Int = android.graphics.Color.BLACK,
    )

}
