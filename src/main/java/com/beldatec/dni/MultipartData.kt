package com.beldatec.dni

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.UUID

/** Creación de un cuerpo multipart/form-data  */
class MultipartData @JvmOverloads constructor(
    private val charset: Charset = StandardCharsets.UTF_8,
    boundary: String? = null
) {
    /** @return Retorna el boundary para la conexión  */
    val boundary: String

    /**
     * Declaración del cuerpo del mensaje
     */
    private val body = ByteArrayOutputStream()

    /**
     * Creación de un string de contenido para el multipartData
     */
    fun getContentTypeProperty(): String = "multipart/form-data; boundary=$boundary"

    /**
     * Añade un File como parte del mensaje a enviar
     */
    @Throws(IOException::class)
    fun addPart(paramName: String, file: File) {
        ToolBox.notNull(paramName, file)
        run {
            // Each part opens with "--" and the boundary on its own line; multipart line breaks
            // are always CRLF.
            body.write("--$boundary\r\n".toByteArray(charset))
            body.write(
                "Content-Disposition: form-data; name=\"$paramName\";filename=\"${file.name}\"\r\n".toByteArray(
                    charset
                )
            )
            body.write("Content-Type: ${URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"}\r\n".toByteArray(charset))
            // The empty line ends the part headers; the content follows it.
            body.write("\r\n".toByteArray(charset))
            // The whole file is read into memory before it is appended, so the body size is
            // bounded by the heap.
            body.write(ToolBox.streamToByteArray(FileInputStream(file)))
            // This CRLF ends the content, so the next delimiter starts on its own line.
            body.write("\r\n".toByteArray(charset))
        }
    }

    /**
     * Añade un Uri como parte del mensaje a enviar
     */
    @Throws(IOException::class)
    fun addPart(paramName: String, file: Uri, context: Context) {
        ToolBox.notNull(paramName, file, context)
        // lastPathSegment is null when the URI has no path, and the name is then empty; it is
        // decoded, so an encoded slash can appear in it. For example, "primary:Download/a.jpg"
        // keeps only "a.jpg".
        var fileName = file.lastPathSegment ?: ""
        if (fileName.contains("/")) {
            fileName = fileName.substringAfterLast('/')
        }
        run {
            body.write("--$boundary\r\n".toByteArray(charset))
            body.write("Content-Disposition: form-data; name=\"$paramName\"; filename=\"$fileName\"\r\n".toByteArray(charset))
            body.write("Content-Type: ${URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"}\r\n".toByteArray(charset))
            body.write("\r\n".toByteArray(charset))
            val stream = context.contentResolver.openInputStream(file)
                ?: throw IOException("Could not open InputStream for URI: $file")
            body.write(ToolBox.streamToByteArray(stream))
            body.write("\r\n".toByteArray(charset))
        }
    }

    /**
     * Añade un texto como parte del mensaje a enviar
     */
    @Throws(IOException::class)
    fun addPart(paramName: String, paramValue: String) {
        ToolBox.notNull(paramName, paramValue)

        // Text parts carry no Content-Type header.
        body.write("--$boundary\r\n".toByteArray(charset))
        body.write("Content-Disposition: form-data; name=\"$paramName\"\r\n".toByteArray(charset))
        body.write("\r\n".toByteArray(charset))
        body.write(paramValue.toByteArray(charset))
        body.write("\r\n".toByteArray(charset))
    }

    /**
     * Termina la declaración de partes y retorna el resultado del array de bytes.
     */
    @Throws(IOException::class)
    fun finishData(): ByteArray {
        // The closing delimiter adds a trailing "--". ByteArrayOutputStream.close has no effect,
        // so toByteArray still returns every byte written.
        body.write("--$boundary--\r\n".toByteArray(charset))
        body.flush()
        body.close()
        return body.toByteArray()
    }

    /**
     * Constructor del multipart.
     *
     * @param charset el charset para codificar los parametros del request.
     * @param boundary boundary usado para separar las partes del multipart. Puede ser null, si esto
     * ocurre un boundary por defecto será creado.
     */
    init {
        // Default boundary is 27 dashes plus the first 9 characters of a random UUID, which are 8
        // hex digits and a dash, for example "…---1b4e28ba-".
        this.boundary =
            boundary ?: ("---------------------------" + UUID.randomUUID().toString().substring(0, 9))
    }
}
