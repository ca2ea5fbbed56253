package com.beldatec.dniwallet

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Reescala un Bitmap a un porcentaje del original.
 *
 * @param percent   Porcentaje deseado (> 0). 100 = igual; 75 = 75%; 50 = 50%; 300 = 3x.
 * @param filter    Usar interpolación bilineal (true) o vecino más cercano (false).
 * @param recycle   Si true y se crea una bitmap nueva, recicla la fuente para ahorrar memoria.
 */
fun scaleBitmapPercent(
    src: Bitmap,
    percent: Float,
    filter: Boolean = true,
    recycle: Boolean = false
): Bitmap {
    // Zero or negative percents are rejected before any size is computed.
    require(percent > 0f) { "percent debe ser > 0" }
    val factor = percent / 100f

    // Calcula tamaño final con redondeo y evita 0
    val newW = max(1, (src.width * factor).roundToInt())
    // The max with 1 keeps very small percents from producing a zero dimension, which
    // createScaledBitmap rejects. Example: a 10 px side at 1% gives 0.1, which becomes 1.
    val newH = max(1, (src.height * factor).roundToInt())

    // When rounding yields the same size, the source itself is returned and never recycled, so
    // callers must not assume a new Bitmap. Example: 100x50 at 99.5% gives 99.5 and 49.75, which
    // round to 100x50.
    return if (newW == src.width && newH == src.height) {
        src // sin cambios
    } else {
        val out = Bitmap.createScaledBitmap(src, newW, newH, filter)
        // The identity check guards against recycling a Bitmap that is also the returned result.
        if (recycle && out !== src) src.recycle()
        out
    }
}

/**
 * Sobrecarga cómoda como extensión de Bitmap.
 * Uso: val escalado = bmp.scaledPercent(75f)
 */
fun Bitmap.scaledPercent(
    percent: Float,
    filter: Boolean = true,
    recycle: Boolean = false
): Bitmap = scaleBitmapPercent(this, percent, filter, recycle)


/**
 * Helper para compartir un Bitmap como archivo temporal.
 */
fun  shareBitmap(context: Context,
                 bitmap: Bitmap,
                 shareTitle: String = "Compartir imagen",
                 addSubject: String? = null,
                 addText: String? = null,
                 compress: Boolean = true,
                 compressQuality: Int = 80,
                 fileName: String = "DNI") {

    // Elige compresión (Android 11+ usa WEBP_LOSSY)
    val format: Bitmap.CompressFormat
    val extension: String
    if (compress) {
        // WEBP_LOSSY exists only from API 30; older versions use the plain WEBP format, and both
        // write the same extension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            format = Bitmap.CompressFormat.WEBP_LOSSY
            extension = "webp"
        } else {
            format = Bitmap.CompressFormat.WEBP
            extension = "webp"
        }
    } else {
        format = Bitmap.CompressFormat.PNG
        extension = "png"
    }

    // Guarda en cache y obtiene su Uri
    val uri = cacheBitmapUri(context,
        bitmap = bitmap,
        format = format,
        quality = compressQuality,
        fileName = "$fileName.$extension"
    )

    // Intent de compartir
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        // The MIME type is generic rather than image/webp or image/png, so receivers are not
        // filtered by image type; the file extension in the Uri name is the only format hint.
        type = "application/octet-stream"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TITLE, shareTitle)
        if (!addText.isNullOrEmpty()) {
            putExtra(Intent.EXTRA_TEXT, addText)
            putExtra(Intent.EXTRA_HTML_TEXT, "<b>$addText</b>")
        }
        if (!addSubject.isNullOrEmpty()) {
            putExtra(Intent.EXTRA_SUBJECT, addSubject)
        }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ClipData carries the Uri so the read grant above also applies when the chooser forwards
        // the intent; without it some receivers cannot open the stream.
        clipData = ClipData.newRawUri(shareTitle, uri)
    }
    context.startActivity(Intent.createChooser(shareIntent, shareTitle))
}


/**
 * Apila dos imágenes verticalmente con una franja de separación entre ellas.
 *
 * @param top                Imagen superior
 * @param bottom             Imagen inferior
 * @param separatorHeightPx  Altura mínima de la franja en píxeles (si hay texto, se usa el mayor de ambos)
 * @param labelText          Texto a dibujar en el centro de la franja (opcional)
 * @param labelTextSizePx    Tamaño de la fuente del texto en píxeles
 * @param labelTextColor     Color del texto
 * @param labelBold          Aplicar negrita al texto
 * @param labelPaddingPx     Relleno alrededor del texto dentro de la franja
 * @param labelBgColor       Color de fondo detrás del texto (null para sin fondo)
 */
fun stackVertical(
    top: Bitmap,
    bottom: Bitmap,
    separatorHeightPx: Int = 0,
    labelText: String? = null,
    labelTextSizePx: Float = 44f,
    labelTextColor: Int = Color.WHITE,
    labelBold: Boolean = true,
    labelPaddingPx: Int = 16,
    labelBgColor: Int? = 0x66000000 // negro semitransparente
): Bitmap {

    // Prepara Paint del texto si hay etiqueta
    val paint: Paint? = if (!labelText.isNullOrEmpty()) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = labelTextColor
            textSize = labelTextSizePx
            typeface = if (labelBold) {
                Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            } else {
                Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
            // Sombra suave para destacar sobre fondos variables
            setShadowLayer(4f, 0f, 2f, 0x80000000.toInt())
        }
    } else null

    // Calcula la altura total de la franja (no menos que 'separatorHeightPx')
    val textHeightWithPad: Int = run {
        val p = paint
        if (p != null) {
            val fm = p.fontMetrics
            // altura de línea + padding en arriba/abajo
            ((fm.bottom - fm.top) + 2 * labelPaddingPx).roundToInt()
        } else 0
    }
    // With a label, the strip is at least one line height plus padding on both sides, so the label
    // box fits inside it.
    val finalSeparatorHeight = max(separatorHeightPx, textHeightWithPad)

    // Ancho final = el mayor ancho de ambas
    val w = max(top.width, bottom.width)
    val h = top.height + finalSeparatorHeight + bottom.height

    // The uncovered side areas and the strip stay transparent, since ARGB_8888 starts fully
    // transparent and only the images and the label box are drawn.
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)

    // “Centro de cada imagen” → centrado horizontal
    val leftTop = (w - top.width) / 2f
    val leftBottom = (w - bottom.width) / 2f
    val topOffset = 0f
    val bottomOffset = (top.height + finalSeparatorHeight).toFloat()

    // Dibuja imágenes
    c.drawBitmap(top, leftTop, topOffset, null)
    c.drawBitmap(bottom, leftBottom, bottomOffset, null)

    // Dibuja etiqueta centrada en la franja
    val p = paint
    if (p != null && !labelText.isNullOrEmpty()) {
        val fm = p.fontMetrics
        val textWidth = p.measureText(labelText)

        // Centro vertical de la franja
        val stripCenterY = top.height + (finalSeparatorHeight / 2f)
        val centerX = w / 2f

        // Fondo redondeado opcional
        if (labelBgColor != null) {
            val pad = labelPaddingPx.toFloat()
            val boxHalfW = (textWidth + 2 * pad) / 2f
            val boxHalfH = ((fm.bottom - fm.top) + 2 * pad) / 2f
            val bg = RectF(
                centerX - boxHalfW,
                stripCenterY - boxHalfH,
                centerX + boxHalfW,
                stripCenterY + boxHalfH
            )
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = labelBgColor }
            c.drawRoundRect(bg, 12f, 12f, bgPaint)
        }

        // Alinea la línea base para centrar verticalmente el glifo
        val baseline = stripCenterY - (fm.ascent + fm.descent) / 2f
        c.drawText(labelText, centerX - textWidth / 2f, baseline, p)
    }

    return out
}
