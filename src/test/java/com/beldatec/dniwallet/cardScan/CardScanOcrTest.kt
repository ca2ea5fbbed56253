package com.beldatec.dniwallet.cardScan

import android.app.Application
import android.graphics.Point
import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The card scan's reading rules, on recognized lines that the test gives (no camera, no engine). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardScanOcrTest {
    // Spanish ID card, TD1: every check digit (document, birth, expiry, composite) is right.
    private val l1 = "IDESPBAA000589512345678Z<<<<<<"
    private val l2 = "8001014F3001019ESP<<<<<<<<<<<1"
    private val l3 = "ESPANOLA<ESPANOLA<<CARMEN<<<<<"

    private fun frame(vararg lines: String): Text {
        val box = Rect(0, 0, 100, 10)
        val ls = lines.map { Text.Line(it, box, emptyList<Point>(), "und", null, emptyList<Text.Element>(), 0f, 1f) }
        return Text(lines.joinToString("\n"), listOf(Text.TextBlock(lines.joinToString("\n"), box, emptyList<Point>(), "und", null, ls)))
    }

    private fun best(values: List<OCRM>, key: NFCKey) = values.filter { it.k == key }.map { it.v }

    @Test
    fun mrzWithRightCheckDigitsGivesEveryField() {
        val mrz = mrzParse(mutableListOf(l1, l2, l3))!!
        assertEquals("31", mrz[18])
        assertEquals("BAA000589", mrz[3])
        assertEquals("12345678Z", mrz[5])
        assertEquals(listOf("800101", "F", "300101", "ESP"), listOf(mrz[7], mrz[9], mrz[10], mrz[12]))
        assertEquals(listOf("CARMEN", "ESPANOLA", "ESPANOLA"), listOf(mrz[15], mrz[16], mrz[17]))
    }

    @Test
    fun wrongCheckDigitDropsItsFieldAndTheCompositeCheck() {
        val mrz = mrzParse(mutableListOf(l1, l2.replaceRange(6, 7, "5"), l3))!!
        assertEquals("13", mrz[18]) // document, expiry and DNI; no birth, so no composite check
        assertEquals("", mrz[7])
        // A DNI number whose letter does not match fails the optional-data rule.
        assertEquals("7", mrzParse(mutableListOf(l1.replace("678Z", "678A"), l2, l3))!![18])
        // Lines of different widths are no MRZ.
        assertEquals(null, mrzParse(mutableListOf(l1, l2 + "12345", l3)))
    }

    @Test
    fun dniLetterAndCanRules() {
        assertTrue(isDNI("12345678Z"))
        assertFalse(isDNI("12345678A"))
        assertEquals("X1234567L", seemsDNI("DNI X1234567-L"))
        assertTrue(isCAN("123456"))
        assertFalse(isCAN("12345"))
        assertFalse(isCAN("12345A"))
    }

    @Test
    fun framesAreCountedAndTheCanComesFirst() {
        val ocr = OCRRC()
        ocr.update(frame("123456", "12345678Z", l1, l2, l3))
        ocr.update(frame("123458", "F"))
        val values = ocr.update(frame("123456"))
        assertEquals(NFCKey.CAN, values.first().k)
        assertEquals(listOf("123456"), best(values, NFCKey.CAN))
        assertEquals(listOf("12345678Z"), best(values, NFCKey.DNINUM))
        assertEquals(listOf("BAA000589"), best(values, NFCKey.IDESP))
        assertEquals(listOf("01 01 1980"), best(values, NFCKey.BIRTH))
        assertEquals(listOf("01 01 2030"), best(values, NFCKey.VALID))
        assertEquals(listOf("F"), best(values, NFCKey.SEX))
        assertEquals(listOf("CARMEN"), best(values, NFCKey.NAME))
    }

    @Test
    fun printedDatesAreReadInTheirOrder() {
        val two = OCRRC().update(frame("01 01 1980", "01-01-2030"))
        assertEquals(listOf("01 01 1980"), best(two, NFCKey.BIRTH))
        assertEquals(listOf("01 01 2030"), best(two, NFCKey.VALID))
        val three = OCRRC().update(frame("01 01 1980", "02 02 2020", "02 02 2030"))
        assertEquals(listOf("02 02 2020"), best(three, NFCKey.ISSUED))
        assertEquals(listOf("02 02 2030"), best(three, NFCKey.VALID))
        // A label saying the second date is the birth date rules it out.
        assertTrue(best(OCRRC().update(frame("01 01 1980", "3. 01 01 2030")), NFCKey.BIRTH).isEmpty())
    }
}
