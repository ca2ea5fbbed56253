/*
 * Parses a data group that begins with a 0x5C list of two-byte ids, then reads one element per id
 * and stores it in the property that id selects. All the work happens in the constructor: a DG
 * reader walks a copy of the input, text elements are decoded as UTF-8, the two images stay as raw
 * bytes, and one element holds a counted list joined with semicolons. Empty input leaves every
 * property empty.
 */
package com.beldatec.dni

import java.nio.charset.StandardCharsets

class DG12(rawBytes: ByteArray) {
    private var _issuingAuthority: String = ""
    val issuingAuthority: String get() = _issuingAuthority

    private var _dateOfIssue: String = ""
    val dateOfIssue: String get() = _dateOfIssue

    private var _otherPersonsDetails: String = ""
    val otherPersonsDetails: String get() = _otherPersonsDetails

    private var _endorsementsOrObservations: String = ""
    val endorsementsOrObservations: String get() = _endorsementsOrObservations

    private var _taxOrExitRequirements: String = ""
    val taxOrExitRequirements: String get() = _taxOrExitRequirements

    private var _frontImage: ByteArray = ByteArray(0)
    val frontImage: ByteArray get() = _frontImage

    private var _rearImage: ByteArray = ByteArray(0)
    val rearImage: ByteArray get() = _rearImage

    private var _personalizationTime: String = ""
    val personalizationTime: String get() = _personalizationTime

    private var _personalizationDeviceSerialNr: String = ""
    val personalizationDeviceSerialNr: String get() = _personalizationDeviceSerialNr

    private var _bytes: ByteArray = ByteArray(0)
    val bytes: ByteArray get() = _bytes

    init {
        _bytes = rawBytes.copyOf()
        if (_bytes.isNotEmpty()) {
            val dg = DG(_bytes)
            dg.skipHeaderDG()

            // Tag 0x5C lists the two-byte tags of the data elements that follow
            val tag = dg.getNextTag()
            // Any other first tag stops construction with TlvException, so no half-filled object
            // is returned.
            if (tag != 0x5C) {
                throw TlvException("InvalidResponse")
            }

            val tlv = dg.getNextValue()
            var tlvIndex = 0

            // Each pass uses two list bytes and exactly one data element, so elements are matched
            // to ids by position. For example, list bytes 5F 26 5F 19 send the first element to
            // dateOfIssue and the second to issuingAuthority.
            while (tlvIndex < tlv.size) {
                val id = (((tlv[tlvIndex].toInt() and 0xFF) shl 8) or (tlv[tlvIndex + 1].toInt() and 0xFF))

                // The element's own tag is read past and discarded; only the list id decides the
                // field.
                dg.getNextTag()
                // The position after the tag is saved so the 0x5F1A branch can go back and parse
                // inside the same element.
                val pos = dg.pos

                val value = dg.getNextValue()
                val text = String(value, StandardCharsets.UTF_8)

                // Ids with no branch fall to the empty else, but their element has already been
                // read, so later ids stay aligned.
                when (id) {
                    0x5F26 -> _dateOfIssue = text
                    0x5F1A -> {
                        // After rewinding, the length is read again, a word is skipped and a count
                        // byte is taken; each item is a word followed by a value. Items "A" and
                        // "B" give "A;B", and a count of 0 gives an empty string.
                        dg.pos = pos

                        dg.getNextLength()
                        dg.getNextWord()

                        val itemCount = dg.getNextByte()

                        val items = StringBuilder()

                        for (i in 0 until itemCount) {
                            dg.getNextWord()

                            val value2 = dg.getNextValue()

                            if (items.isNotEmpty()) {
                                items.append(";")
                            }

                            items.append(String(value2, StandardCharsets.UTF_8))
                        }
                        _otherPersonsDetails = items.toString()
                    }

                    0x5F19 -> _issuingAuthority = text
                    0x5F1B -> _endorsementsOrObservations = text
                    0x5F1C -> _taxOrExitRequirements = text
                    0x5F1D -> _frontImage = value
                    0x5F1E -> _rearImage = value
                    0x5F55 -> _personalizationTime = text
                    0x5F56 -> _personalizationDeviceSerialNr = text
                    else -> {}
                }
                tlvIndex += 2
            }
        }
    }

    /**
     * Images appear as byte counts, not contents.
     */
    override fun toString(): String {
        return "DG12{" +
                "IssuingAuthority=" + _issuingAuthority +
                ", DateOfIssue=" + _dateOfIssue +
                ", OtherPersonsDetails=" + _otherPersonsDetails +
                ", EndorsementsOrObservations=" + _endorsementsOrObservations +
                ", TaxOrExitRequirements=" + _taxOrExitRequirements +
                ", FrontImage=" + _frontImage.size +
                ", RearImage=" + _rearImage.size +
                ", PersonalizationTime=" + _personalizationTime +
                ", PersonalizationDeviceSerialNr=" + _personalizationDeviceSerialNr +
                '}'
    }
}
