package com.beldatec.dni

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The stored document that saveDocument writes and Tools.webpdecode(model, 769) loads back: the
 * face as a WebP file, followed by one RIFF chunk "DNEF" per elementary file, whose payload is the
 * tag in ASCII, a NUL, then the file's bytes.
 */
fun storedDocument(face: Bitmap, efs: Map<String, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    face.compress(Bitmap.CompressFormat.WEBP, 90, out)
    for ((tag, bytes) in efs) {
        val payload = tag.toByteArray(Charsets.US_ASCII) + 0 + bytes
        out.write("DNEF".toByteArray(Charsets.US_ASCII))
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.size).array())
        out.write(payload)
        if (payload.size % 2 == 1) out.write(0)
    }
    val file = out.toByteArray()
    ByteBuffer.wrap(file, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(file.size - 8)
    return file
}
