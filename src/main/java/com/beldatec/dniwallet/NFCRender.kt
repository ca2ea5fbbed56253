package com.beldatec.dniwallet

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Base64
import android.widget.ImageView
import com.beldatec.dni.DG7
import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dni.Tools
import java.io.ByteArrayOutputStream

fun encodeToBase64(
	byteArrayOutputStream: ByteArrayOutputStream,
	imageType: String,
): String {
	val byte = byteArrayOutputStream.toByteArray()
	val base64 = Base64.encodeToString(byte, Base64.NO_WRAP)
	// NO_WRAP keeps the data URI on one line, e.g. "data:image/png;base64,iVBOR...".
	return "data:$imageType;base64,$base64"
}

fun convertImageViewToBase64(
	imageView: ImageView?,
	compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
	imageType: String = "image/png",
	compressionQuality: Int = 100,
): String? {
	imageView ?: return null
	val drawable = imageView.drawable ?: return null
	// Only bitmap-backed drawables can be compressed; vectors and other drawables give null.
	if (drawable is BitmapDrawable) {
		val bitmap = drawable.bitmap
		val byteArrayOutputStream = ByteArrayOutputStream()
		// A failed compress returns null instead of an empty data URI.
		return if (bitmap.compress(compressFormat, compressionQuality, byteArrayOutputStream))
			encodeToBase64(byteArrayOutputStream, imageType)
		else null
	}
	return null
}

fun convertImageViewToSmallBase64(imageView: ImageView?, quality: Int=100): String? {
	imageView ?: return null
	// WEBP_LOSSY exists only from API 30; older devices fall back to PNG, which ignores the
	// quality value.
	return if (Build.VERSION.SDK_INT >= 30)
		convertImageViewToBase64(imageView, Bitmap.CompressFormat.WEBP_LOSSY, "image/webp", quality)
	else convertImageViewToBase64(imageView, Bitmap.CompressFormat.PNG, "image/png", quality)
}

/**
 * Draws the document held in App.nfcModel as two card sides: the front with the face and the
 * holder's fields, the back with the MRZ lines. Fields left out of the redaction template are
 * covered (Tools.drawTextOrRedact, maskMRZ); the face follows the face settings: greyscale unless
 * faceInColor (a tap on the face toggles it), pixelated by facePixelationLevel. The front is kept
 * as the model's fimg; both sides, watermarked when the watermark is on, make imageDNI (shared
 * image) and are shown in the views given as the delete and scan icons (front and back).
 */
class NFCRender(private val context: Context) {
    private var iconDelete: ImageView? = null
    private var iconScan: ImageView? = null
    private var iconWarn: ImageView? = null
    private var iconAlert: ImageView? = null
    private var invertColor = false
    private var front: Bitmap? = null
    private var back: Bitmap? = null

    fun setIconDelete(view: ImageView) { iconDelete = view }
    fun setIconScan(view: ImageView) { iconScan = view }
    fun setIconWarn(view: ImageView) { iconWarn = view }
    fun setIconAlert(view: ImageView) { iconAlert = view }

    fun toggleImageColor() {
        invertColor = !invertColor
        (iconDelete?.context as? Activity)?.let { render(it, it.resources) }
    }

    fun render(activity: Activity, resources: Resources) {
        val model = App.nfcModel ?: return
        front = drawFront(model, resources)
        back = drawBack(model, resources)
        model.fimg = front
        // The views and the shared image carry the watermark; fimg stays plain for the
        // watermark screen's own preview.
        val shownFront = front?.let(::watermark)
        val shownBack = back?.let(::watermark)
        model.imageDNI = shownFront?.let { stackVertical(it, shownBack ?: it) }
        activity.runOnUiThread {
            iconDelete?.setImageBitmap(shownFront)
            iconScan?.setImageBitmap(shownBack)
        }
    }

    private fun watermark(side: Bitmap): Bitmap =
        if (App.watermarkEnabled) addWavyTextMask(side, App.watermarkTextEffective) else side

    private fun background(model: NFCModel, resources: Resources, frontSide: Boolean): Bitmap {
        val res = when (model.nfcType) {
            NFCTypeEnum.DNI30 -> if (frontSide) R.drawable.c30 else R.drawable.c31
            NFCTypeEnum.IRESP40 -> if (frontSide) R.drawable.r40 else R.drawable.r41
            else -> if (frontSide) R.drawable.c40 else R.drawable.c41
        }
        val bmp = BitmapFactory.decodeResource(resources, res)
        return Bitmap.createScaledBitmap(bmp, CARD_W, CARD_H, true).copy(Bitmap.Config.ARGB_8888, true)
    }

    private fun face(model: NFCModel): Bitmap? {
        val src = model.face ?: return null
        var out = Bitmap.createScaledBitmap(src, FACE_W, FACE_H, true)
        val level = App.facePixelationLevel.coerceIn(0, App.MAX_PIXELATION_LEVEL)
        if (level > 0) {
            val small = Bitmap.createScaledBitmap(out, (FACE_W / (level * 2)).coerceAtLeast(1), (FACE_H / (level * 2)).coerceAtLeast(1), false)
            out = Bitmap.createScaledBitmap(small, FACE_W, FACE_H, false)
        }
        if (App.faceInColor == invertColor) {
            val grey = Bitmap.createBitmap(FACE_W, FACE_H, Bitmap.Config.ARGB_8888)
            Canvas(grey).drawBitmap(out, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) })
            out = grey
        }
        return out
    }

    private fun drawFront(model: NFCModel, resources: Resources): Bitmap {
        val bmp = background(model, resources, true)
        val canvas = Canvas(bmp)
        // The face always shows: PHOTO leaves the block whenever it is pixelated
        // (PrivacyBlock.updatePhoto), and face() pixelates it.
        face(model)?.let { canvas.drawBitmap(it, 40f, 150f, null) }
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 20f }
        val value = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 34f; typeface = Typeface.DEFAULT_BOLD }
        val x = 380f
        var y = 130f
        fun field(caption: String, text: String?, id: PrivacyId, dx: Float = 0f) {
            canvas.drawText(caption, x + dx, y, label)
            Tools.drawTextOrRedact(canvas, text ?: "", x + dx, y + 36f, value, id)
        }
        // First and second surname, one a line, as the MRZ splits them (DG13 holds them apart).
        val surnames = model.dg13?.let { listOf(it.apellido1, it.apellido2) } ?: model.dg1?.surname?.split(' ', limit = 2)
        field("APELLIDOS / SURNAMES", surnames?.getOrNull(0), PrivacyId.APEL1)
        Tools.drawTextOrRedact(canvas, surnames?.getOrNull(1) ?: "", x, y + 74f, value, PrivacyId.APEL2)
        y += 112f
        field("NOMBRE / NAME", model.dniNombre ?: model.dg1?.name, PrivacyId.NAME)
        y += 76f
        field("SEXO / SEX", model.dniGender, PrivacyId.SEX)
        field("NACIONALIDAD / NATIONALITY", model.dniNationality, PrivacyId.NATION, 150f)
        y += 76f
        field("NACIMIENTO / BIRTH", model.dniBirthDate(" "), PrivacyId.BIRTH)
        // The support number (IDESP) is the document number.
        model.documentNumber?.let { field("IDESP", it, PrivacyId.DOCNUM, 300f) }
        y += 76f
        // The issue date: DG13's, counted back from its expiry, or DG12's.
        val issued = model.dg13?.takeIf { it.getExpirationDate().isNotEmpty() }?.dni_EmisionDate(" ", null) ?: model.dateOfIssueCIE
        if (issued.isNotEmpty()) field("EMISIÓN / ISSUE", issued, PrivacyId.ISSUED)
        field("VALIDEZ / EXPIRY", model.dni_ExpiryDate(" "), PrivacyId.VALID, 300f)
        model.DNI_EFs["DG7"]?.let { Tools.jpg2decode(DG7(it).imageBytes) }?.let { signature ->
            val box = RectF(x, 520f, x + minOf(400f, signature.width * 100f / signature.height), 620f)
            if (renderPrivacyBlock.mandatory.contains(PrivacyId.SIGNATURE) || renderPrivacyBlock.optional.contains(PrivacyId.SIGNATURE)) canvas.drawBitmap(signature, null, box, null)
            else canvas.drawRect(box, Paint().apply { color = Color.BLACK })
        }
        Tools.drawTextOrRedact(canvas, model.dniNumber ?: "", 40f, 110f, value, PrivacyId.DNI_NUM)
        Tools.drawTextOrRedact(canvas, model.CAN ?: "", CARD_W - 180f, CARD_H - 30f, value, PrivacyId.CAN)
        return bmp
    }

    private fun drawBack(model: NFCModel, resources: Resources): Bitmap {
        val bmp = background(model, resources, false)
        val canvas = Canvas(bmp)
        val mrz = maskMRZ(model.dg1?.MRZ ?: emptyArray(), renderPrivacyBlock)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 30f; typeface = Typeface.MONOSPACE }
        mrz.forEachIndexed { i, line -> canvas.drawText(line, 40f, CARD_H - 40f - (mrz.size - 1 - i) * 44f, paint) }
        return bmp
    }

    companion object {
        const val CARD_W = 1011
        const val CARD_H = 638
        const val FACE_W = 300
        const val FACE_H = 380
    }
}
