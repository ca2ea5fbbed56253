/*
 * Signals a missing card file as an IOException whose message shows the file identifier in hex,
 * keeping its own copy of the identifier bytes.
 */
package com.beldatec.dni

import java.io.IOException
import org.bouncycastle.util.encoders.Hex

open class FileNotFoundException(fileId: ByteArray) :
    IOException(
        "Fichero no encontrado: " + Hex.toHexString(
            fileId
        )
    ) {
    private val id: ByteArray = fileId.copyOf(fileId.size)

    companion object {
        private const val serialVersionUID = -1114043381519603316L
    }
}
