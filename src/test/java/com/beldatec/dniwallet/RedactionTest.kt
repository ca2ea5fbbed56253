package com.beldatec.dniwallet

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which fields the render shows: templates, the custom list the redaction screen saves, the MRZ. */
@RunWith(RobolectricTestRunner::class)
class RedactionTest {
    private fun visible(block: PrivacyBlock, id: PrivacyId) = id in block.mandatory || id in block.optional

    @Test
    fun templatesHideEveryFieldTheyLeaveOutWhateverItsWireName() {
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
    fun redactScreenSavesTheCheckedFieldsAsTheCustomTemplate() {
        App.redactCustomTemplate = "dninum"
        val activity = Robolectric.buildActivity(SettingsRedactDataActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows: footer, front master, then the front fields: dninum (hidden now), name.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        activity.findViewById<DWNavigationView>(R.id.navView).rightBtn.performClick()

        assertEquals("name", App.redactCustomTemplate)
        assertEquals(RedactTemplate.REDACT_CUSTOM, App.redactTemplate)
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
        val td3 = arrayOf("P<ESPESPANOLA<GARCIA<<CARMEN" + "<".repeat(16), "PAA0001234ESP8001014F3001019" + "<".repeat(16))
        assertEquals("P<ESP<<<<<<<<<GARCIA<<CARMEN" + "<".repeat(16), maskMRZ(td3, privacyBlockFromHiddenCsv("apel1"))[0])
        // Lines of no known layout come back as they are.
        assertArrayEquals(arrayOf("SHORT<<"), maskMRZ(arrayOf("SHORT<<"), privacyBlockFromHiddenCsv("name")))
    }
}
