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
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Base64
import android.widget.ImageView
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
		val bitmap = (drawable as BitmapDrawable).bitmap
		val byteArrayOutputStream = ByteArrayOutputStream()
		// A failed compress returns null instead of an empty data URI.
		return if (bitmap.compress(compressFormat, compressionQuality, byteArrayOutputStream))
			encodeToBase64(byteArrayOutputStream, imageType)
		else null
	}
	return null
}

fun convertImageViewToSmallBase64(imageView: ImageView?, int: Int=100): String? {
	imageView ?: return null
	// WEBP_LOSSY exists only from API 30; older devices fall back to PNG, which ignores the
	// quality value.
	return if (Build.VERSION.SDK_INT >= 30)
		convertImageViewToBase64(imageView, Bitmap.CompressFormat.WEBP_LOSSY, "image/webp", int)
	else convertImageViewToBase64(imageView, Bitmap.CompressFormat.PNG, "image/png", int)
}

/**
 * Draws the document held in App.nfcModel as two card sides: the front with the face and the
 * holder's fields, the back with the MRZ lines. Fields left out of the redaction template are
 * covered (Tools.drawTextOrRedact, maskMRZ); the face follows the face settings: greyscale unless
 * faceInColor (a tap on the face toggles it), pixelated by facePixelationLevel. The front is kept
 * as the model's fimg and imageDNI (shared image); the sides are shown in the views given as the
 * delete and scan icons (front and back).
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
        model.imageDNI = front?.let { stackVertical(it, back ?: it) }
        activity.runOnUiThread {
            iconDelete?.setImageBitmap(front)
            iconScan?.setImageBitmap(back)
        }
    }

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
        val visible = renderPrivacyBlock.mandatory.contains(PrivacyId.PHOTO) || renderPrivacyBlock.optional.contains(PrivacyId.PHOTO)
        face(model)?.let { f ->
            if (visible) canvas.drawBitmap(f, 40f, 150f, null)
            else canvas.drawRect(40f, 150f, 40f + FACE_W, 150f + FACE_H, Paint().apply { color = Color.BLACK })
        }
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 20f }
        val value = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 34f; typeface = Typeface.DEFAULT_BOLD }
        val x = 380f
        var y = 140f
        fun field(caption: String, text: String?, id: PrivacyId) {
            canvas.drawText(caption, x, y, label)
            Tools.drawTextOrRedact(canvas, text ?: "", x, y + 36f, value, id)
            y += 80f
        }
        field("APELLIDOS / SURNAMES", model.dniApellidos ?: model.dg1?.surname, PrivacyId.SURNAMES)
        field("NOMBRE / NAME", model.dniNombre ?: model.dg1?.name, PrivacyId.NAME)
        field("SEXO / SEX   NACIONALIDAD / NATIONALITY", "${model.dniGender ?: ""}   ${model.dniNationality ?: ""}", PrivacyId.SEX)
        field("FECHA DE NACIMIENTO / DATE OF BIRTH", model.dniBirthDate(" "), PrivacyId.BIRTH)
        field("VALIDEZ / EXPIRY", model.dni_ExpiryDate(" "), PrivacyId.VALID)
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
