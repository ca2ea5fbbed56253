package com.beldatec.dni

import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence

/**
 * DG2 holds the facial image; [imageBytes] is the image data without its 46-byte block header.
 */
class DG2(rawBytes: ByteArray) {
    private val content: ByteArray = if (rawBytes.isNotEmpty()) rawBytes.copyOf() else ByteArray(0)
    val bytes: ByteArray get() = content
    val imageBytes: ByteArray

    init {
        if (rawBytes.isEmpty()) {
            imageBytes = ByteArray(0)
        } else {
            // Each level unwraps an application-specific tag and reads its contents as a SEQUENCE
            // (0x10); any mismatch throws.
            val biometricGroup: ASN1Sequence = ASN1Sequence.getInstance(
                ASN1ApplicationSpecific.getInstance(ASN1InputStream(rawBytes).readObject()).getObject(0x10)
            )
            val biometricTemplate: ASN1Sequence = ASN1Sequence.getInstance(
                ASN1ApplicationSpecific.getInstance(biometricGroup.getObjectAt(0)).getObject(0x10)
            )
            // Read only to check that the first element is an INTEGER; the value is discarded.
            ASN1Integer.getInstance(biometricTemplate.getObjectAt(0))

            val DLBiometricInfo: ASN1Sequence = ASN1Sequence.getInstance(
                ASN1ApplicationSpecific.getInstance(biometricTemplate.getObjectAt(1)).getObject(0x10)
            )
            val imageBytes = ASN1ApplicationSpecific.getInstance(DLBiometricInfo.getObjectAt(1)).contents

            // we need to filter some non data Bytes, from nonImageOffset to imageBytes.length
            val nonImageOffset = 46
            // Content shorter than 46 bytes makes this size negative and throws.
            val dataType46 = ByteArray(imageBytes.size - nonImageOffset)
            System.arraycopy(
                imageBytes,  // copy from
                nonImageOffset,  // position
                dataType46,  // copy to
                0,  // position
                imageBytes.size - nonImageOffset
            ) // copy len

            // Set it as our data bytes to be returned
            this.imageBytes = dataType46.copyOf(dataType46.size)
        }
    }
}
