/*
 * Tests the card-scan reading code two ways. Directly, it feeds OCRRC synthetic ML Kit Text frames
 * and calls mrzParse, isDNI, seemsDNI and isCAN. End to end, it draws text into bitmaps and hands
 * them to CardScanActivity, whose recognition goes through StandInTextEngine. frame and picture
 * build the two kinds of input, best collects OCRRC's readings for one key, and show blocks until
 * the processor reports values. The end-to-end test goes on through EnterCanActivity into
 * ScanNFCActivity with a StandInCard.
 */
package com.beldatec.dniwallet.cardScan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dniwallet.App
import com.beldatec.dniwallet.Card_ID
import com.beldatec.dniwallet.DWNavigationView
import com.beldatec.dniwallet.EnterCanActivity
import com.beldatec.dniwallet.MenuRootCardDataSource
import com.beldatec.dniwallet.R
import com.beldatec.dniwallet.RootCardsListActivity
import com.beldatec.dniwallet.ScanNFCActivity
import com.beldatec.dniwallet.StandIns
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInCard
import stubs.StandInIsoDep
import stubs.StandInTextEngine

/** The card scan: frames read by the recognizer (its engine's stand-in runs tesseract), and its reading rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class, StandInTextEngine::class])
class CardScanOcrTest {
    // Spanish ID card, TD1: every check digit (document, birth, expiry, composite) is right.
    private val l1 = "IDESPBAA000589512345678Z<<<<<<"
    /**
     * The birth date 800101 and the expiry 300101 in this line come back as 01 01 1980 and 01 01
     * 2030 in the readings below.
     */
    private val l2 = "8001014F3001019ESP<<<<<<<<<<<1"
    private val l3 = "ESPANOLA<ESPANOLA<<CARMEN<<<<<"

    /**
     * Every line and the single block share one box with no corner points. The block's text joins
     * the lines with newlines, so a frame is one block of as many lines as given.
     */
    private fun frame(vararg lines: String): Text {
        val box = Rect(0, 0, 100, 10)
        val ls = lines.map { Text.Line(it, box, emptyList<Point>(), "und", null, emptyList<Text.Element>(), 0f, 1f) }
        return Text(lines.joinToString("\n"), listOf(Text.TextBlock(lines.joinToString("\n"), box, emptyList<Point>(), "und", null, ls)))
    }

    /**
     * Keeps order and duplicates, so a one-element list means exactly one reading for that key.
     */
    private fun best(values: List<OCRM>, key: NFCKey) = values.filter { it.key == key }.map { it.value }

    /** A camera frame: the lines in large, plain monospace text, black on white. */
    private fun picture(vararg lines: String): Bitmap {
        // The height is a 120 px top plus 66 px per line, so three lines give 318 px. Baselines
        // are 66 px apart, which leaves room for 44 px text.
        val bitmap = Bitmap.createBitmap(1600, 120 + 66 * lines.size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textSize = 44f; letterSpacing = 0.1f; color = Color.BLACK; isAntiAlias = true }
        lines.forEachIndexed { i, line -> Canvas(bitmap).drawText(line, 60f, 120f + 66 * i, paint) }
        return bitmap
    }

    /** Hands the scan a frame, as the camera does, and waits until ML Kit's threads have read it and the screen has what they read. */
    private fun show(scan: CardScanActivity, frame: Bitmap) {
        // The wrapper stands only for this frame, and the original is put back after it. Each show
        // waits for its own reading, and later frames reach the screen's own callback unchanged.
        val onValues = scan.processor.onValues!!
        var read = false
        scan.processor.onValues = { read = true; onValues(it) }
        scan.onFrame(frame)
        // Polls up to 600 times at 50 ms, about 30 seconds, idling the main looper each time. A
        // frame never read simply runs out the wait without failing here.
        for (i in 0 until 600) if (!read) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        scan.processor.onValues = onValues
    }

    @Test
    fun theCardImageScansTheCanIntoTheFieldAndTheCardIsReadWithIt() {
        // Android starts the merged manifest's providers, ML Kit's init provider among them, as the app starts; Robolectric does not.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        App.initDniDocManager(app)
        // The DNI40 entry of the menu data gives the card id the CAN screen opens for. first
        // throws if there is none.
        val dni = MenuRootCardDataSource.getMenuRootDataSource().menuRootCardList.value!!.first { it.nfcType == NFCTypeEnum.DNI40 }
        val enterCan = Robolectric.buildActivity(EnterCanActivity::class.java, Intent(app, EnterCanActivity::class.java).putExtra(Card_ID, dni.id)).setup().get()
        enterCan.findViewById<View>(R.id.enter_can_image).performClick()
        val scanIntent = shadowOf(enterCan).nextStartedActivity
        assertEquals(CardScanActivity::class.java.name, scanIntent.component!!.className)

        val scan = Robolectric.buildActivity(CardScanActivity::class.java, scanIntent).setup().get()
        // A frame with no CAN or MRZ must leave the scan open.
        show(scan, picture("DOCUMENTO NACIONAL DE IDENTIDAD"))
        assertFalse(scan.isFinishing)
        // The CAN together with a valid MRZ is enough for the scan to finish with its result.
        show(scan, picture("123456", l1, l2, l3))
        assertTrue(scan.isFinishing)
        val result = shadowOf(scan).resultIntent
        assertEquals(listOf("123456", "12345678Z", "01 01 1980", "CARMEN"), listOf(CardScanActivity.EXTRA_CAN, "DNINUM", "BIRTH", "NAME").map { result.getStringExtra(it) })
        shadowOf(enterCan).receiveResult(scanIntent, Activity.RESULT_OK, result)
        assertEquals("123456", enterCan.findViewById<EditText>(R.id.enter_can_edit).text.toString())

        // The navigation view's right button moves on to the NFC read.
        enterCan.findViewById<DWNavigationView>(R.id.navView).rightBtn.performClick()
        val read = Robolectric.buildActivity(ScanNFCActivity::class.java, shadowOf(enterCan).nextStartedActivity).setup().get()
        // The card answers to the scanned CAN and holds a DG1 built from the same MRZ lines.
        StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(l1 + l2 + l3), "6004" to StandIns.cdf))
        read.onTagDiscovered(StandInIsoDep.tag())
        shadowOf(Looper.getMainLooper()).idle()
        // A completed read moves on to the card list.
        assertEquals(RootCardsListActivity::class.java.name, shadowOf(read).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCheckDigitDropsItsFieldAndTheCompositeCheck() {
        // Replacing position 6 of l2 turns the birth date's check digit from 4 to 5.
        val mrz = mrzParse(mutableListOf(l1, l2.replaceRange(6, 7, "5"), l3))!!
        assertEquals("13", mrz[18]) // document, expiry and DNI; no birth, so no composite check
        // The field whose check failed comes back as an empty string, not null.
        assertEquals("", mrz[7])
        // A DNI number whose letter does not match fails the optional-data rule.
        assertEquals("7", mrzParse(mutableListOf(l1.replace("678Z", "678A"), l2, l3))!![18])
        // Lines of different widths are no MRZ.
        assertEquals(null, mrzParse(mutableListOf(l1, l2 + "12345", l3)))
    }

    @Test
    fun fieldsShorterThanTheirWidthKeepTheirFillersInTheCompositeCheck() {
        // ICAO 9303's specimen passport: its personal number is padded with fillers.
        val p1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
        // The name comes back with its filler turned into a space and the part before << left out.
        assertEquals(listOf("ANNA MARIA"), best(OCRRC().update(frame(p1, "L898902C36UTO7408122F1204159ZE184226B<<<<<10")), NFCKey.NAME))
        // A document number of eight characters, on a passport and on an ID card.
        assertEquals("31", mrzParse(mutableListOf(p1, "J8369854<4UTO7408122F1204159ZE184226B<<<<<14"))!![18])
        // Both layouts give the same result, so the number's trailing filler counts in the
        // composite check on either document.
        assertEquals("31", mrzParse(mutableListOf("IDESPAB123456<412345678Z<<<<<<", "8001014F3001019ESP<<<<<<<<<<<3", l3))!![18])
    }

    @Test
    fun dniLetterAndCanRules() {
        // Z is the letter that matches 12345678, and A is not.
        assertTrue(isDNI("12345678Z"))
        assertFalse(isDNI("12345678A"))
        // The label and the dash are removed, and the X-prefixed form is kept.
        assertEquals("X1234567L", seemsDNI("DNI X1234567-L"))
        // Six digits pass. Five digits, or a letter among the six, do not.
        assertTrue(isCAN("123456"))
        assertFalse(isCAN("12345"))
        assertFalse(isCAN("12345A"))
    }

    @Test
    fun framesAreCountedAndTheCanComesFirst() {
        // One OCRRC keeps counts across update calls, so the last result reflects all three
        // frames.
        val ocr = OCRRC()
        ocr.update(frame("123456", "12345678Z", l1, l2, l3))
        // The competing CAN 123458 appears in one frame only, while 123456 appears in two.
        ocr.update(frame("123458", "F"))
        val values = ocr.update(frame("123456"))
        // The CAN leads the list, ahead of every other key.
        assertEquals(NFCKey.CAN, values.first().key)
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
        // With two printed dates, in either separator style, the first is read as birth and the
        // second as validity.
        val two = OCRRC().update(frame("01 01 1980", "01-01-2030"))
        assertEquals(listOf("01 01 1980"), best(two, NFCKey.BIRTH))
        assertEquals(listOf("01 01 2030"), best(two, NFCKey.VALID))
        // With three dates, the middle one is the issue date and the last is the validity.
        val three = OCRRC().update(frame("01 01 1980", "02 02 2020", "02 02 2030"))
        assertEquals(listOf("02 02 2020"), best(three, NFCKey.ISSUED))
        assertEquals(listOf("02 02 2030"), best(three, NFCKey.VALID))
        // A label saying the second date is the birth date rules it out.
        assertTrue(best(OCRRC().update(frame("01 01 1980", "3. 01 01 2030")), NFCKey.BIRTH).isEmpty())
    }
}
