/*
 * Takes an ASN.1 object with an application-specific tag and reads the object inside it as a
 * SEQUENCE (tag 16). The second element's contents become imageBytes. bytes returns a copy of the
 * raw input. Empty input gives two empty arrays and skips parsing.
 */
package com.beldatec.dni

import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence

class DG7(rawBytes: ByteArray) {
    private val content: ByteArray = if (rawBytes.size == 0) ByteArray(0) else rawBytes.copyOf()
    val imageBytes: ByteArray

    init {
        imageBytes = if (rawBytes.size == 0) {
            ByteArray(0)
        } else {
            val parser = ASN1InputStream(rawBytes)
            val tag = ASN1ApplicationSpecific.getInstance(parser.readObject())
            val records = ASN1Sequence.getInstance(tag.getObject(16))
            // getInstance throws if this element is not an INTEGER. Its value is otherwise
            // discarded.
            ASN1Integer.getInstance(records.getObjectAt(0)) // numRecords

            val imageInfo = ASN1ApplicationSpecific.getInstance(records.getObjectAt(1))

            imageInfo.contents.clone() // whole image
        }
    }

    val bytes: ByteArray
        get() = content
}
