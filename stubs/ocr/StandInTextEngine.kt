// Stand-in for ML Kit's on-device text recognition engine, which is native Android code that this JVM
// can't load: StandInTextEngine is a Robolectric shadow of the engine that ML Kit's text recognizer
// loads and runs for each image (com.google.mlkit.vision.text.internal.zzd, its "DecoupledTextDelegate").
// It hands the frame's bitmap to Debian's tesseract (package tesseract-ocr with its English data) and
// returns the blocks, lines and words that tesseract reads, with their boxes, as ML Kit's Text.
package stubs

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.google.mlkit.vision.text.internal.zzd", isInAndroidSdk = false)
class StandInTextEngine {
    /** Loads the engine: tesseract is a program, so there is nothing to load. */
    @Implementation
    fun zzb() {}

    /** Releases the engine. */
    @Implementation
    fun zzc() {}

    /** Recognizes the text of one image. */
    @Implementation
    fun zza(image: InputImage): Text {
        val png = File.createTempFile("frame", ".png")
        try {
            // Only bitmap images work here, and their rotation is ignored, whereas ML Kit also
            // takes media and buffer images and applies the rotation degrees.
            png.outputStream().use { image.bitmapInternal!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val tesseract = ProcessBuilder("tesseract", png.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // level, page, block, paragraph, line, word, left, top, width, height, confidence, text
            val rows = tesseract.inputStream.bufferedReader().readLines().drop(1).map { it.split("\t") }.filter { it.size == 12 }
            check(tesseract.waitFor() == 0) { "tesseract failed" }
            return text(rows, image)
        } finally {
            png.delete()
        }
    }

    private fun text(rows: List<List<String>>, image: InputImage): Text {
        fun box(row: List<String>) = row.subList(6, 10).map { it.toInt() }.let { (l, t, w, h) -> Rect(l, t, l + w, t + h) }
        fun corners(b: Rect) = listOf(Point(b.left, b.top), Point(b.right, b.top), Point(b.right, b.bottom), Point(b.left, b.bottom))
        fun row(level: String, key: List<String>) = box(rows.first { it[0] == level && it.subList(2, 2 + key.size) == key })
        val matrix = image.coordinatesMatrix
        val words = rows.filter { it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.map { (block, inBlock) ->
            val lines = inBlock.groupBy { it.subList(2, 5) }.map { (key, ws) ->
                val elements = ws.map { Text.Element(it[11], box(it), corners(box(it)), "und", matrix, it[10].toFloat() / 100, 0f, emptyList<Text.Symbol>()) }
                val b = row("4", key)
                Text.Line(elements.joinToString(" ") { it.text }, b, corners(b), "und", matrix, elements, elements.map { it.confidence }.average().toFloat(), 0f)
            }
            val b = row("2", listOf(block))
            Text.TextBlock(lines.joinToString("\n") { it.text }, b, corners(b), "und", matrix, lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }
}
