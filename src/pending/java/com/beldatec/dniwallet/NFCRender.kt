package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Base64
import android.widget.ImageView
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
