/*
 * Feeds hand-built TLV bytes to DG, DG11, DG12, DG2, DGFF, DGSecEvent and ASN1Tools. The tests
 * check tag and length decoding, field extraction through a 5C tag list, and how each parser
 * handles truncated or empty input. The tlv helper encodes lengths with DG.toAsn1Length, so every
 * fixture's lengths come from the code under test itself.
 */
package com.beldatec.dni

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERApplicationSpecific
import org.bouncycastle.asn1.DEROctetString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class DataGroupsTest {
    private fun tlv(tag: Int, value: ByteArray): ByteArray {
        // Tags above 0xFF are written as two big-endian bytes (0x5F0E as 5F 0E), smaller ones as
        // one byte.
        val t = if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
        return t + DG.toAsn1Length(value.size) + value
    }

    /**
     * A 5C tag list with every tag written as two bytes, so it suits only two-byte tags such as
     * 5F0E.
     */
    private fun tagList(vararg tags: Int) = tlv(0x5C, tags.flatMap { listOf((it shr 8).toByte(), it.toByte()) }.toByteArray())

    @Test
    fun dgReadsShortAndMultiByteTagsAndLongLengths() {
        // 300 bytes needs a long-form length, so this element takes 304 bytes in all.
        val long = ByteArray(300) { it.toByte() }
        val dg = DG(tlv(0x6F, byteArrayOf(1)) + tlv(0x5F0E, "ANA".toByteArray()) + tlv(0x53, long))
        assertEquals(0x6F, dg.getNextTag())
        assertArrayEquals(byteArrayOf(1), dg.getNextValue())
        assertEquals(0x5F0E, dg.getNextTag())
        assertEquals("ANA", String(dg.getNextValue()))
        assertEquals(0x53, dg.getNextTag())
        assertArrayEquals(long, dg.getNextValue())
        // 3 for 6F 01 01, 6 for 5F 0E 03 and ANA, and 304 for tag 53, three length bytes and 300
        // value bytes. A new DG over dg.data starts counting from the first byte.
        assertEquals(3 + 6 + 304, DG(dg.data).getAsn1Length())
    }

    @Test(expected = TlvException::class)
    fun dgRejectsTruncatedValue() {
        // Length 05 announces five bytes, but only two follow, so getNextValue throws
        // TlvException.
        val dg = DG(byteArrayOf(0x53, 0x05, 1, 2))
        dg.getNextTag()
        dg.getNextValue()
    }

    @Test
    fun dgAsn1LengthStopsBeforeATruncatedElement() {
        // A complete 5-byte element 30 03 01 02 03, then 04 09 announcing nine bytes with only one
        // present: the length counts the first element only.
        val dg = DG(tlv(0x30, byteArrayOf(1, 2, 3)) + byteArrayOf(0x04, 0x09, 1))
        assertEquals(5, dg.getAsn1Length())
    }

    @Test
    fun dg11ReadsFieldsInTagListOrder() {
        val body = tagList(0x5F0E, 0x5F2B, 0x5F42) + tlv(0x5F0E, "GARCIA<LOPEZ<<ANA".toByteArray()) +
            tlv(0x5F2B, "19800101".toByteArray()) + tlv(0x5F42, "CALLE MAYOR 1<MADRID".toByteArray())
        val dg11 = DG11(tlv(0x6B, body))
        assertEquals("GARCIA<LOPEZ<<ANA", dg11.getName())
        assertEquals("19800101", dg11.getBirthDate())
        assertEquals("CALLE MAYOR 1<MADRID", dg11.getAddress())
        // The tag list names no phone field, so getPhone gives an empty string, not null.
        assertEquals("", dg11.getPhone())
    }

    @Test
    fun dg11WithoutBirthDateStillPrints() {
        // No bytes at all: toString still builds, holderName first, even without a birth date.
        assertTrue(DG11(ByteArray(0)).toString().startsWith("DG11{holderName="))
    }

    @Test
    fun asn1ToolsGiveNullForATagAtTheEnd() {
        // Null and no exception in three cases: the tag is the last byte; the tag is followed by
        // long-form length 81 with its length byte missing; or the two-byte tag ends the data.
        assertNull(ASN1Tools.extractTLV1(0x53, byteArrayOf(0x01, 0x53)))
        assertNull(ASN1Tools.extractTLV1(0x53, byteArrayOf(0x53, 0x81.toByte())))
        assertNull(ASN1Tools.extractTLV2(0x5F1F, byteArrayOf(0x01, 0x5F, 0x1F)))
    }

    @Test
    fun dgffReadsProvinceLanguageMrzRowsAndIssueDate() {
        // Fields are joined with newlines, in the layout DGFF splits them by.
        fun ff(vararg fields: String) = DGFF(fields.joinToString("\n").toByteArray())
        // The language depends on both the given field and the card type passed in.
        assertEquals("ca", ff("0839166D1").getOcrLang(NFCTypeEnum.DNI30))
        assertEquals("gl", ff("DGP-1539166P1").getOcrLang(NFCTypeEnum.IRESPNIE))
        // Sixteen empty fields put the 72-character MRZ text at index 16. Row 1 is its second
        // 36-character row; row 2 lies past the text and is empty.
        val mrz = ff(*Array(16) { "" }, "A".repeat(36) + "B".repeat(36))
        assertEquals("B".repeat(36), mrz.MRZ(arrayOf("", "", ""), 1))
        assertEquals("", mrz.MRZ(arrayOf("", "", ""), 2))
        // A dd.mm.yyyy date in the second field shortens to ddmmyy, 05.03.2021 giving 050321;
        // empty data gives an empty string.
        assertEquals("050321", ff("", "05.03.2021").ocrIssuedShort(null))
        assertEquals("", DGFF(ByteArray(0)).ocrIssuedShort(null))
    }

    @Test
    fun dg12ReadsAuthorityDateAndOtherPersons() {
        // 02 01 02 is the ASN.1 INTEGER 2, the count of the 5F0F entries that follow. The two
        // entries are joined with ';' in the result.
        val others = byteArrayOf(0x02, 0x01, 0x02) + tlv(0x5F0F, "PADRE".toByteArray()) + tlv(0x5F0F, "MADRE".toByteArray())
        val body = tagList(0x5F19, 0x5F26, 0x5F1A) + tlv(0x5F19, "DGP MADRID".toByteArray()) +
            tlv(0x5F26, "20200315".toByteArray()) + tlv(0x5F1A, others)
        val dg12 = DG12(tlv(0x6C, body))
        assertEquals("DGP MADRID", dg12.issuingAuthority)
        assertEquals("20200315", dg12.dateOfIssue)
        assertEquals("PADRE;MADRE", dg12.otherPersonsDetails)
    }

    @Test
    fun dg2StripsTheFacialRecordHeader() {
        val image = byteArrayOf(0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50)
        // A 46-byte header precedes the image bytes; imageBytes must return only what follows it.
        val record = ByteArray(46) { 0x46 } + image
        fun app(tag: Int, vararg items: ASN1Encodable) = DERApplicationSpecific(tag, ASN1EncodableVector().apply { items.forEach { add(it) } })
        val info = app(0x60, DEROctetString(byteArrayOf(1)), DERApplicationSpecific(0x2E, record))
        // The record is nested as application tag 2E inside 60 inside 61 inside application tag
        // 21, with an integer and an octet string beside it.
        val group = app(21, app(0x61, ASN1Integer(1), info))
        assertArrayEquals(image, DG2(group.encoded).imageBytes)
    }

    @Test
    fun secEventReadsDateWithZoneAndRejectsOtherText() {
        // +0100 puts the time an hour ahead of UTC, so 12:00 local is 11:00 in UTC.
        val date = DGSecEvent("20240101120000+0100".toByteArray()).date!!
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = date }
        assertEquals(11, utc.get(Calendar.HOUR_OF_DAY))
        assertEquals(2024, utc.get(Calendar.YEAR))
        // Text in any other layout gives a null date rather than an exception.
        assertNull(DGSecEvent("2024-01-01".toByteArray()).date)
    }
}
