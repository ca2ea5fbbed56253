/*
 * Pulls a face image out of a biometric data group by checking a fixed chain of nested tags and
 * then reading a fixed-layout record in the innermost container. The constructor walks the tags
 * with the inherited readers and pos, throwing TlvException at the first unexpected one.
 * parseISO19794_5 carries on from that same pos, so it must run only after the container length is
 * read. Input that doesn't start with 0x75 is left unparsed and imageBytes stays empty.
 */
package com.beldatec.dni

import java.util.Arrays

class DG22(rawBytes: ByteArray) : DG(rawBytes) {
    companion object {
        // Magic bytes at the start of JPEG and JPEG 2000 images.
        private val JPEG_HEADER = byteArrayOf(
            0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 0xe0.toByte(), 0x00.toByte(), 0x10.toByte(), 0x4a.toByte(), 0x46.toByte(),
            0x49.toByte(), 0x46.toByte()
        )
        private val JPEG2000_BITMAP_HEADER =
            byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x0c.toByte(), 0x6a.toByte(), 0x50.toByte(), 0x20.toByte(), 0x20.toByte(), 0x0d.toByte(), 0x0a.toByte())
        private val JPEG2000_CODESTREAM_HEADER = byteArrayOf(0xff.toByte(), 0x4f.toByte(), 0xff.toByte(), 0x51.toByte())
    }

    /**
     * Set only while the parse runs; they stay 0 when the input is not parsed.
     */
    private var nrImages: Int = 0
    private var versionNumber: Int = 0
    private var lengthOfRecord: Int = 0
    private var numberOfFacialImages: Int = 0
    private var facialRecordDataLength: Int = 0
    private var nrFeaturePoints: Int = 0
    private var gender: Int = 0
    private var eyeColor: Int = 0
    private var hairColor: Int = 0
    private var featureMask: Int = 0
    private var expression: Int = 0
    private var poseAngle: Int = 0
    private var poseAngleUncertainty: Int = 0
    private var faceImageType: Int = 0
    private var imageDataType: Int = 0
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    private var imageColorSpace: Int = 0
    private var sourceType: Int = 0
    private var deviceType: Int = 0
    private var quality: Int = 0

    var imageBytes = ByteArray(0)
        private set

    val bytes: ByteArray = rawBytes.copyOf()

    private fun parseISO19794_5(): Boolean {
        // Check magic 'FAC\0'
        val magic: ByteArray = Arrays.copyOfRange(data, pos, pos + 4)

        // A record without the four-byte marker returns false, which init turns into TlvException.
        if (!Arrays.equals(magic, byteArrayOf('F'.code.toByte(), 'A'.code.toByte(), 'C'.code.toByte(), 0))) {
            return false
        }
        pos += 4

        // Each read continues from pos, so these must stay in this order; moving one shifts every
        // later field.
        versionNumber = getNextDWord()
        lengthOfRecord = getNextDWord()
        numberOfFacialImages = getNextWord()
        facialRecordDataLength = getNextDWord()
        nrFeaturePoints = getNextWord()
        gender = getNextByte()
        eyeColor = getNextByte()
        hairColor = getNextByte()
        featureMask = getNext3Bytes()
        expression = getNextWord()
        poseAngle = getNext3Bytes()
        poseAngleUncertainty = getNext3Bytes()

        // Feature points are skipped at 8 bytes each, so 3 points move pos forward 24 bytes.
        pos += nrFeaturePoints * 8

        faceImageType = getNextByte()
        imageDataType = getNextByte()
        imageWidth = getNextWord()
        imageHeight = getNextWord()
        imageColorSpace = getNextByte()
        sourceType = getNextByte()
        deviceType = getNextWord()
        quality = getNextWord()

        // Slices are capped at the bytes left, so a short tail fails the comparison instead of
        // throwing. One 10-byte slice serves both 10-byte signatures, and a 4-byte slice serves
        // the third.
        val limit = data.size - pos
        val maxRegion: ByteArray =
            Arrays.copyOfRange(data, pos, pos + Math.min(JPEG2000_CODESTREAM_HEADER.size, limit))
        var test: ByteArray =
            Arrays.copyOfRange(data, pos, pos + Math.min(JPEG2000_BITMAP_HEADER.size, limit))
        var hasValidMagic = Arrays.equals(test, JPEG_HEADER)
        hasValidMagic = hasValidMagic or Arrays.equals(test, JPEG2000_BITMAP_HEADER)
        hasValidMagic = hasValidMagic or Arrays.equals(maxRegion, JPEG2000_CODESTREAM_HEADER)

        if (!hasValidMagic) {
            return false
        }

        // At most 30000 bytes from pos are kept: if 45000 remain, only the first 30000 become
        // imageBytes.
        test = Arrays.copyOfRange(
            data,
            pos, Math.min(pos + 30000, data.size)
        )
        imageBytes = test
        return true
    }

    init {
        // Any other input, empty input included, is left unparsed without an error.
        if (rawBytes.isNotEmpty() && rawBytes[0] == 0x75.toByte()) {
            skipHeaderDG()

            // Get the actual Biometric Information Template
            var tag = getNextTag()
            if (tag != 0x7F61) {
                throw TlvException("InvalidResponse")
            }
            getNextLength()

            // Get the number of biometric instances
            tag = getNextTag()
            if (tag != 0x02) {
                throw TlvException("InvalidResponse")
            }
            val len = getNextLength()
            // Only the first byte of the count is read, then pos jumps the full length so a longer
            // value keeps later tags aligned.
            nrImages = getByte(pos)
            pos += len

            // Detailed Biometric information
            tag = getNextTag()
            if (tag != 0x7F60) {
                throw TlvException("InvalidResponse")
            }
            getNextLength()

            // Authentication Template
            tag = getNextTag()
            if (tag != 0xA1) {
                throw TlvException("InvalidResponse")
            }
            getNextValue()

            // Biometric data block container
            tag = getNextTag()
            // Either container tag is accepted, and the same record layout is parsed after it.
            if (tag != 0x5F2E && tag != 0x7F2E) {
                throw TlvException("InvalidResponse")
            }
            getNextLength()

            if (!parseISO19794_5()) {
                throw TlvException("InvalidResponse")
            }
        }
    }
}
