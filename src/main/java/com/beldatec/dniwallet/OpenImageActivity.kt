package com.beldatec.dniwallet

import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import java.security.PublicKey
import java.util.Locale
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Abre una imagen WEBP (y otras) desde "Abrir con…".
 * - Lee la imagen desde el Uri (content:// o file://).
 * - Copia a cache/inbox.
 * - Muestra si trae firma válida.
 */
class OpenImageActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "OpenImageActivity"
    }

    // Sin clave pública por defecto: ambos devuelven null.
    internal fun getDefaultPublicKeyOrNull(): PublicKey? = null
    internal val appKeyResolver: (appId: ByteArray) -> PublicKey? = { null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleViewIntent(intent)
        // The activity finishes once the intent is handled: at once on an early return, or after
        // the verification's Toast, since the coroutine is tied to lifecycleScope.
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleViewIntent(intent)
    }

    private fun handleViewIntent(intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_VIEW) return finish()

        val uri: Uri = intent.data ?: return finish()
        val inboxFile = copyToInboxCache(uri) ?: run {
            Toast.makeText(this, "No se pudo abrir el archivo", Toast.LENGTH_SHORT).show()
            return finish()
        }

        // Validación mínima: que sea imagen (MIME o extensión)
        if (!isImageOrPossiblyWebp(contentResolver, uri, inboxFile)) {
            Toast.makeText(this, "No es una imagen compatible", Toast.LENGTH_SHORT).show()
            return finish()
        }

        // Verificación de firma (silenciosa). Muestra Toast si fue OK o no.
        lifecycleScope.launch(Dispatchers.IO) {
            // Any exception from verification is logged and turned into a null result, which shows
            // the "not valid or absent" message instead of crashing.
            val result = runCatching {
                ImageSignatureChunk.verifyImageFile(
                    f = inboxFile,
                    fallbackPublicKey = getDefaultPublicKeyOrNull(),
                    publicKeyByAppId = appKeyResolver
                )
            }.onFailure { e ->
                Log.e(TAG, "Error verificando firma en ${inboxFile.name}", e)
            }.getOrNull()

            // Toasts must be shown on the main thread, so the IO coroutine switches back here.
            withContext(Dispatchers.Main) {
                val ok = result?.let { resultIsOk(it) } ?: false
                val msg = if (ok) "Firma valida en ${inboxFile.name}"
                else "Firma NO valida o ausente en ${inboxFile.name}"
                Toast.makeText(this@OpenImageActivity, msg, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * Returns the copied file in cache/inbox, or null when the stream cannot be opened or any copy
     * step throws. A file with the same display name is overwritten.
     */
    private fun copyToInboxCache(uri: Uri): File? {
        return try {
            val resolver: ContentResolver = contentResolver
            // Without a display name, the name falls back to a timestamp, for example
            // open_1700000000000.
            val name = queryDisplayName(resolver, uri) ?: "open_${System.currentTimeMillis()}"
            // Only '/' is replaced, so a name like "a/b.webp" becomes "a_b.webp" and stays inside
            // the inbox directory.
            val safeName = name.replace('/', '_')

            val inbox = File(cacheDir, "inbox").apply { if (!exists()) mkdirs() }
            val out = File(inbox, safeName)

            // openInputStream may return null. The early return then gives null from the whole
            // function without creating the output file.
            resolver.openInputStream(uri).use { input ->
                if (input == null) return null
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            out
        } catch (e: Exception) {
            Log.e(TAG, "Error copiando $uri", e)
            null
        }
    }

    private fun isImageOrPossiblyWebp(
        resolver: ContentResolver,
        uri: Uri,
        file: File
    ): Boolean {
        // getType may throw for some providers. That case is treated like an unknown MIME type, so
        // the extension check still runs.
        val mime = try { resolver.getType(uri) } catch (_: Throwable) { null }
        if (mime?.startsWith("image/") == true) return true

        // Fallback por extensión (WEBP explícito + otros comunes)
        val name = (queryDisplayName(resolver, uri) ?: file.name).lowercase(Locale.ROOT)
        return name.endsWith(".webp") || name.endsWith(".png") ||
                name.endsWith(".jpg") || name.endsWith(".jpeg") ||
                name.endsWith(".heic")
    }

    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        // Nombre “bonito” si viene de gestores de archivos
        var cursor: Cursor? = null
        return try {
            cursor = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) cursor.getString(idx) else null
            } else null
        } finally {
            cursor?.close()
        }
    }

    // -------- helper de compatibilidad con ImageSignatureChunk.verifyImageFile --------
    internal fun resultIsOk(result: Any): Boolean {
        // Intenta leer un campo 'ok' en tiempo de ejecución
        return try {
            // The result type is read by reflection, so renaming its "ok" field silently sends
            // every check to the text fallback below.
            val f = result::class.java.getDeclaredField("ok")
            f.isAccessible = true
            (f.get(result) as? Boolean) == true
        } catch (_: Throwable) {
            // fallback muy básico: busca el resultado en el texto del objeto
            val anyBool = result.toString().lowercase(Locale.ROOT)
            // The fallback only matches these exact lowercase substrings of toString(), for
            // example "ok=true". Any other format counts as not valid.
            anyBool.contains("ok=true") || anyBool.contains("valid=true") || anyBool.contains("success=true") || anyBool.contains("válida=true")
        }
    }
}
