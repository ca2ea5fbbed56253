/*
 * Compresses a bitmap and, for PNG or WebP output, adds a signed hash through ImageSignatureChunk.
 * It writes the result into the cache's images folder and returns a FileProvider content URI for
 * that file. Any other format is written unsigned.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.PrivateKey

fun cacheBitmapUri(
    context: Context,
    bitmap: Bitmap,
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
    quality: Int = 100,
    fileName: String,
    key: PrivateKey? = null,
    signatureAlgorithm: String = "SHA256withECDSA",
    x5c: ByteArray? = null
): Uri {
    val cacheDir = File(context.cacheDir, "images").apply {
        // The folder is created on first use, so a missing directory does not make the file write
        // fail.
        if (!exists()) mkdirs()
    }

    // Reusing a fileName overwrites the earlier file, because FileOutputStream truncates it.
    val file = File(cacheDir, fileName)

    val rawBytes = ByteArrayOutputStream().use {
        // ① compress em raw
        bitmap.compress(format, quality, it)
        it.toByteArray()
    }

    // ② injeta assinatura com a chave passada, conforme o formato
    val signed = when {
        format == Bitmap.CompressFormat.PNG ->
            ImageSignatureChunk.addSignedHashToPng(rawBytes, key, signatureAlgorithm, x5c)

        // Matching on the enum name covers the older WEBP constant and the lossy and lossless
        // variants without referring to any of those constants directly.
        format.isWebpCompat() ->
            ImageSignatureChunk.addSignedHashToWebP(rawBytes, key, signatureAlgorithm, x5c)

        else -> rawBytes
    }

    // ③ grava em disco
    FileOutputStream(file).use {
        it.write(signed)
        it.flush()
    }

    // ④ devolve URI
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

private fun Bitmap.CompressFormat.isWebpCompat(): Boolean =
    name == "WEBP" || name == "WEBP_LOSSY" || name == "WEBP_LOSSLESS"
