/*
 * Checks which fields the render shows: templates as privacy blocks, the custom list's wire names,
 * the OCSP field, MRZ masking, and the pixels DniActivity draws. documentView writes a document
 * built in the test, decodes it into App.nfcModel and opens DniActivity. pixels joins front and
 * back into one array, and changed returns the indices where two such arrays differ. The on-screen
 * tests find each field's footprint by hiding that field alone. A template or custom choice must
 * then change exactly the union of its fields' footprints: every hidden field is erased, and
 * nothing else changes.
 */
package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.system.Os
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dni.Tools
import com.beldatec.dni.storedDocument
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERApplicationSpecific
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERUTF8String
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.StandInCard
import java.time.Duration

/**
 * Which fields the render shows: templates, the custom list the redaction screen saves, the MRZ;
 * and, on a document of the test's own in DniActivity, the rendered sides as the redact menu, the
 * field screen, the watermark and the face settings leave them.
 */
@RunWith(RobolectricTestRunner::class)
class RedactionTest {
    /**
     * A field counts as visible if it is in either list; any other field is hidden.
     */
    private fun visible(block: PrivacyBlock, id: PrivacyId) = id in block.mandatory || id in block.optional

    /**
     * Runs 200 ms of main-looper time, so posted UI work such as a rerender finishes before pixels
     * are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * A DNIe of the test's own (DG1, DG13 with the surnames apart and the expiry, the signature of
     * DG7, the CAN, a face of fine detail) stored as a read leaves it, loaded as a tap in the list
     * loads it, and shown in DniActivity.
     */
    private fun documentView(): DniActivity {
        val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F3001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"
        // DG13 is a sequence of UTF-8 strings in a fixed order, so each value's position decides
        // which field it fills.
        val dg13 = listOf("GARCIA", "LOPEZ", "ANA", "12345678Z", "01 01 1980", "ESP", "01 01 2030", "", "F", "MADRID", "MADRID",
            "JUAN / MARIA", "CALLE MAYOR 1", "MADRID", "MADRID", "MADRID").map { DERUTF8String(it) }
        // The bytes of the face.jp2 resource go inside DG7 under tag 0x43, within application tag
        // 7.
        val signature = javaClass.getResourceAsStream("face.jp2")!!.readBytes()
        val dg7 = DERApplicationSpecific(7, ASN1EncodableVector().apply { add(ASN1Integer(1)); add(DERApplicationSpecific(0x43, signature)) })
        val efs = mapOf("DG1" to StandInCard.dg1(mrz), "DG13" to DERApplicationSpecific(13, DERSequence(dg13.toTypedArray())).encoded,
            "DG7" to dg7.encoded, "2F08" to byteArrayOf(4, 6) + "123456".toByteArray())
        // The fixed seed 11 makes the face the same on every run; random opaque pixels, with alpha
        // forced to 0xFF, give neighbouring pixels different colours, so pixelation shows up as
        // long runs of one colour.
        val random = java.util.Random(11)
        val face = Bitmap.createBitmap(IntArray(12 * 16) { random.nextInt() or 0xFF000000.toInt() }, 12, 16, Bitmap.Config.ARGB_8888)
        assertTrue(Tools.writeToFile("CAB123456.webp", storedDocument(face, efs)))
        Os.setenv("h09", "CAB123456", true)
        App.nfcModel = NFCModel().apply { decode() }
        return Robolectric.buildActivity(DniActivity::class.java).setup().get().also { idle() }
    }

    /** Both rendered sides as the document view shows them, front then back. */
    private fun pixels(dni: DniActivity) = listOf(R.id.front, R.id.back).map { id ->
        val side = (dni.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
        // getPixels copies row by row with stride width; after reduce, the front's pixels come
        // first and the back's follow.
        IntArray(side.width * side.height).also { side.getPixels(it, 0, side.width, 0, 0, side.width, side.height) }
    }.reduce(IntArray::plus)

    /**
     * Returns differing indices over a's range, so b must be at least as long as a.
     */
    private fun changed(a: IntArray, b: IntArray) = a.indices.filter { a[it] != b[it] }.toSet()

    /**
     * Clicks the first view whose content description matches, and throws if there is none.
     */
    private fun click(root: View, description: String) =
        ArrayList<View>().also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first().performClick()

    /** The redact menu's button, then its item. */
    private fun choose(dni: DniActivity, item: String) {
        click(dni.window.decorView, dni.getString(R.string.redact_data))
        // The menu items are searched in the newest view added to the window manager, not in the
        // activity's own tree.
        click(Shadow.extract<ShadowWindowManagerImpl>(dni.windowManager).views.last(), item)
        idle()
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, which is why the
     * tall screen qualifier is set where rows far down are used.
     */
    private fun row(activity: android.app.Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun templatesHideEveryFieldTheyLeaveOutWhateverItsWireName() {
        // Police keeps these five fields, and any other field, such as the five below, is hidden.
        val police = RedactTemplate.REDACT_POLICE.asPrivacyBlock(null)
        for (id in listOf(PrivacyId.DNI_NUM, PrivacyId.APEL1, PrivacyId.NAME, PrivacyId.ISSUED, PrivacyId.VALID)) assertTrue(id.name, visible(police, id))
        // Wire names that differ from the enum's name, or have capitals, are hidden too.
        for (id in listOf(PrivacyId.SEX, PrivacyId.ADDR, PrivacyId.PERSONAL_NUMBER, PrivacyId.PARENTS2, PrivacyId.OCSP_NIC_EXP)) assertFalse(id.name, visible(police, id))
        val onlyMrz = RedactTemplate.REDACT_ONLY_MRZ.asPrivacyBlock(null)
        assertTrue(visible(onlyMrz, PrivacyId.NATION))
        assertFalse(visible(onlyMrz, PrivacyId.ISSUED))
        assertTrue(visible(RedactTemplate.REDACT_HOTEL.asPrivacyBlock(null), PrivacyId.ISSUED))
        assertTrue(visible(RedactTemplate.REDACT_NONE.asPrivacyBlock(null), PrivacyId.ADDR))
    }

    @Test
    fun fieldListsReadBackFromTheirWireNamesAndThePhotoStandsOnce() {
        // Going through mandatoryToString and back through privacyBlockFrom must give the same
        // list, including the ids whose wire names differ from their enum names.
        val block = PrivacyBlock(mutableListOf(PrivacyId.NAME, PrivacyId.PERSONAL_NUMBER, PrivacyId.ADDR, PrivacyId.OCSP_NOT_TAMPERED))
        assertEquals(block.mandatory, privacyBlockFrom(block.mandatoryToString()).mandatory)
        // With pixelation 0, PHOTO appears exactly once in REDACT_NONE's mandatory list, and once
        // pixelation is 3, updatePhoto removes it from both lists.
        App.facePixelationLevel = 0
        val none = RedactTemplate.REDACT_NONE.asPrivacyBlock(null)
        assertEquals(1, none.mandatory.count { it == PrivacyId.PHOTO })
        App.facePixelationLevel = 3
        none.updatePhoto()
        assertFalse(visible(none, PrivacyId.PHOTO))
    }

    @Test
    fun theOcspAnswerSaysWhetherTheDocumentIsNotTampered() {
        // Builds a model that asks only for OCSP_NOT_TAMPERED, adds the OCSP result, and reads the
        // field as a string under its wire name.
        fun notTampered(result: OcspDataResult) = NFCModelWithPrivacy(NFCModel(), listOf(PrivacyId.OCSP_NOT_TAMPERED))
            .apply { addOcspResult(OcspResult(result)) }.items[PrivacyId.OCSP_NOT_TAMPERED.getName()]
        assertEquals("false", notTampered(OcspDataResult.TamperedModel))
        assertEquals("true", notTampered(OcspDataResult.OcspOK))
    }

    @Test
    fun redactScreenSavesTheCheckedFieldsAsTheCustomTemplate() {
        // The custom list names hidden fields, so "dninum" starts hidden. Clicking row 2 shows
        // dninum and clicking row 3 hides name, which leaves "name" as the saved list.
        App.redactCustomTemplate = "dninum"
        val activity = Robolectric.buildActivity(SettingsRedactDataActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows: footer, front master, then the front fields: dninum (hidden now), name.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // The right button saves the list, makes REDACT_CUSTOM the active template, and finishes
        // the screen.
        activity.findViewById<DWNavigationView>(R.id.navView).rightBtn.performClick()

        assertEquals("name", App.redactCustomTemplate)
        assertEquals(RedactTemplate.REDACT_CUSTOM, App.redactTemplate)
        // renderPrivacyBlock already reflects the saved list.
        assertFalse(visible(renderPrivacyBlock, PrivacyId.NAME))
        assertTrue(visible(renderPrivacyBlock, PrivacyId.DNI_NUM))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mrzShowsOnlyTheVisibleFields() {
        val td1 = arrayOf("IDESPBAA000589512345678Z<<<<<<", "8001014F3001019ESP<<<<<<<<<<<1", "ESPANOLA<GARCIA<<CARMEN<<<<<<<")
        val masked = maskMRZ(td1, privacyBlockFromHiddenCsv("name,dninum,birth"))
        assertEquals("IDESPBAA0005895" + "<".repeat(15), masked[0])
        // The birth date goes, and with it the composite check digit.
        assertEquals("<".repeat(7) + "F3001019ESP" + "<".repeat(12), masked[1])
        assertEquals("ESPANOLA<GARCIA" + "<".repeat(15), masked[2])
        // In a TD3 line, hiding apel1 blanks only the first surname, keeping the P<ESP prefix and
        // the second surname.
        val td3 = arrayOf("P<ESPESPANOLA<GARCIA<<CARMEN" + "<".repeat(16), "PAA0001234ESP8001014F3001019" + "<".repeat(16))
        assertEquals("P<ESP<<<<<<<<<GARCIA<<CARMEN" + "<".repeat(16), maskMRZ(td3, privacyBlockFromHiddenCsv("apel1"))[0])
        // Lines of no known layout come back as they are.
        assertArrayEquals(arrayOf("SHORT<<"), maskMRZ(arrayOf("SHORT<<"), privacyBlockFromHiddenCsv("name")))
    }

    @Test
    @Config(qualifiers = "w400dp-h3000dp") // every row of the field screen laid out
    fun aTemplateAndACustomChoiceHideExactlyTheirFieldsOnBothRenderedSides() {
        // "Show everything" sets the baseline against which every change is measured.
        val dni = documentView()
        choose(dni, "Show everything")
        val all = pixels(dni)
        val type = App.nfcModel!!.nfcType
        val front = RedactFields.fieldsFrontToRedact(type).split(',').map { PrivacyId.getIDFromName(it) }
        // fields holds every field the field screen offers for this document type, front and back.
        val fields = parseCsv(RedactFields.fieldsToRedact(type))
        // Where each field that the field screen offers stands on the sides: what hiding it alone changes.
        val where = fields.associateWith { renderPrivacyBlock = privacyBlockFromHiddenCsv(it.getName()); dni.renderDniPreview(); changed(all, pixels(dni)) }
        // Only the front fields are required to leave a footprint.
        for (id in front) assertTrue("$id is drawn", where[id]!!.isNotEmpty())
        // Takes the union of the footprints of the listed fields that the screen offers, and
        // ignores the others.
        fun hiding(csv: String) = parseCsv(csv).filter { it in fields }.flatMap { where[it]!! }.toSet()

        choose(dni, "Police")
        // Equality, not inclusion: Police must erase its hidden fields and must not touch any
        // other pixel.
        assertEquals(hiding(RedactTemplateStore.templatePolice), changed(all, pixels(dni)))

        App.redactCustomTemplate = ""
        choose(dni, "Custom")
        // The field screen is built from the intent that the Custom item started.
        val screen = Robolectric.buildActivity(SettingsRedactDataActivity::class.java, shadowOf(dni).nextStartedActivity).setup().get()
        idle()
        // Every field starts hidden: the front's master shows them all, then four are hidden again.
        row(screen, 1).performClick()
        // Rows 0 and 1 are the footer and the front master, so a front field's row is 2 plus its
        // index in front.
        for (id in listOf(PrivacyId.APEL1, PrivacyId.NATION, PrivacyId.ISSUED, PrivacyId.SIGNATURE)) row(screen, 2 + front.indexOf(id)).performClick()
        screen.findViewById<DWNavigationView>(R.id.navView).rightBtn.performClick()
        idle()
        // The back fields stay hidden because only the front master was pressed, so removing them
        // leaves exactly the four front fields that were clicked again.
        assertEquals(setOf(PrivacyId.APEL1, PrivacyId.NATION, PrivacyId.ISSUED, PrivacyId.SIGNATURE), parseCsv(App.redactCustomTemplate!!) - fields.minus(front.toSet()))
        // The custom list must change exactly the union of its fields' footprints.
        assertEquals(hiding(App.redactCustomTemplate!!), changed(all, pixels(dni)))
    }

    @Test
    fun theWatermarkShowsOnTheDocumentViewWhileItIsOn() {
        // The watermark text is set while the watermark is off, so the first render is plain.
        App.watermarkText = "copia"
        App.watermarkEnabled = false
        val dni = documentView()
        val plain = pixels(dni)
        click(dni.window.decorView, dni.getString(R.string.watermark))
        val settings = Robolectric.buildActivity(SettingsWatermarkActivity::class.java, shadowOf(dni).nextStartedActivity).setup().get()
        idle()
        // The switch is found among the first row's direct children, and single() fails unless
        // exactly one is there.
        val switch = (row(settings, 0) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }.filterIsInstance<SwitchCompat>().single()
        switch.performClick()
        idle()
        val marked = pixels(dni)
        // Over all of both sides, not in one spot.
        val side = plain.size / 2
        assertTrue(changed(plain.copyOf(side), marked.copyOf(side)).size > side / 20)
        assertTrue(changed(plain.copyOfRange(side, plain.size), marked.copyOfRange(side, plain.size)).size > side / 20)
        // The shared image is the render as shown.
        val shared = App.nfcModel!!.imageDNI!!
        assertEquals(marked.toList(), IntArray(plain.size).also { shared.getPixels(it, 0, shared.width, 0, 0, shared.width, shared.height) }.toList())

        // Turning the switch off must give back exactly the plain pixels.
        switch.performClick()
        idle()
        assertArrayEquals(plain, pixels(dni))
    }

    @Test
    @Config(qualifiers = "w400dp-h3000dp")
    fun withPixelationOnAndATemplateChosenTheFaceIsPixelatedNotBlack() {
        val dni = documentView()
        click(dni.window.decorView, dni.getString(R.string.facial_photo))
        val settings = Robolectric.buildActivity(SettingsFacialPhotoActivity::class.java, shadowOf(dni).nextStartedActivity).setup().get()
        idle()
        // A tap in the middle of the pixelation slider.
        val slider = row(settings, 3).let { it as ViewGroup }.let { r -> (0 until r.childCount).map { r.getChildAt(it) } }.filterIsInstance<SafeSlider>().single()
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up at the slider's centre, with the same timestamps, act as one tap.
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, slider.width / 2f, slider.height / 2f, 0))
        idle()
        val level = App.facePixelationLevel
        assertTrue(level > 0)
        choose(dni, "Hotel")

        // Across the middle of the face: runs of one colour, as wide as the pixelation's blocks.
        val front = (dni.findViewById<ImageView>(R.id.front).drawable as BitmapDrawable).bitmap
        // Samples one row across the middle of the face, which is taken to start at x 40 and y 150
        // and to span FACE_W by FACE_H.
        val line = (40 until 40 + NFCRender.FACE_W).map { front.getPixel(it, 150 + NFCRender.FACE_H / 2) }
        // The number of runs is the number of colour changes plus one.
        val runs = line.zipWithNext().count { (a, b) -> a != b } + 1
        // The bound takes each block as at least level*2 pixels wide, so at level 3 there are at
        // most FACE_W/6 + 1 runs; at least 2 runs means the face is not one flat colour.
        assertTrue("$runs runs", runs in 2..NFCRender.FACE_W / (level * 2) + 1)
        // At least one pixel brighter than 0.1 shows the face is not blacked out.
        assertTrue(line.any { android.graphics.Color.luminance(it) > 0.1f })
    }
}
