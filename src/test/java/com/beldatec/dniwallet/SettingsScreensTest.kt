/*
 * Drives the settings activities under Robolectric. Each test builds an activity through open,
 * which runs the full lifecycle and then idles the main looper, and reaches list rows through row
 * by adapter position. A row click is checked in one of two ways: by the intent the activity
 * starts next, or by feeding a result back with receiveResult and reading the App setting it
 * wrote. App settings are global, so tests that check a switch set its starting value first.
 */
package com.beldatec.dniwallet

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dniwallet.cardScan.CardScanActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screens open, write their settings, and hand picker results back to them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp") // tall enough for every row of a screen
class SettingsScreensTest {
    /**
     * A null intent lets Robolectric build a default one. setup runs create, start and resume, and
     * settle then lets posted work such as list layout run before the test looks at views.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle() }

    /**
     * Advances the paused main looper by 200 ms, running whatever was posted or delayed within
     * that time. Work delayed longer than that is not seen by the test.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * findViewHolderForAdapterPosition only finds rows that are laid out, so a row off screen
     * gives null and fails the !!. The tall qualifier on the class is what keeps every row laid
     * out.
     */
    private fun row(activity: Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun everyScreenOpens() {
        // Each screen only has to open without throwing. The simple name labels the failure.
        val screens = listOf(SettingsActivity::class.java, SettingsSecurityActivity::class.java, SettingsDesignActivity::class.java,
            SettingsFacialPhotoActivity::class.java, SettingsRenderActivity::class.java, SettingsRedactDataActivity::class.java,
            SettingsWatermarkActivity::class.java, ContactlessActivity::class.java, ContactActivity::class.java,
            DNIQRProjectActivity::class.java, ScanDniQRActivity::class.java, CardScanActivity::class.java)
        for (cls in screens) assertNotNull(cls.simpleName, open(cls).window.decorView)
        // The option picker needs its values and selected index as extras. With two values its
        // list must hold exactly two rows.
        val options = Intent().putExtra(SettingsOptionActivity.EXTRA_VALUES, arrayOf("a", "b")).putExtra(SettingsOptionActivity.EXTRA_SELECTED_INDEX, 1)
        assertEquals(2, open(SettingsOptionActivity::class.java, options).findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun settingsOpensItsScreensAndTheHtmlViewer() {
        val settings = open(SettingsActivity::class.java)
        // The intent the click starts is read back from the shadow's queue of started activities.
        row(settings, 2).performClick() // privacy
        assertEquals(SettingsRenderActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // The intent launch starts carries the HTML under extra_html. Opening the viewer with that
        // same intent checks that the viewer starts from it.
        HtmlViewerActivity.launch(settings, "Back", "Title", "<p>hi</p>")
        val viewer = shadowOf(settings).nextStartedActivity
        assertEquals("<p>hi</p>", viewer.getStringExtra("extra_html"))
        open(HtmlViewerActivity::class.java, viewer)
    }

    @Test
    fun faceDniSwitchAndRequestPickerWriteTheirSettings() {
        // Forced off so the switch click below has to turn it on.
        App.faceDniEnabled = false
        val security = open(SettingsSecurityActivity::class.java)
        (row(security, 3) as android.view.ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<SwitchCompat>().single().performClick() }
        assertTrue(App.faceDniEnabled)
        // Lets the list refresh after the switch before row 4 is looked up.
        settle()

        row(security, 4).performClick() // request mode, now listed
        val picker = shadowOf(security).nextStartedActivityForResult
        assertEquals(SettingsOptionActivity::class.java.name, picker.intent.component!!.className)
        // Answers the picker as if index 3 were chosen. The activity's result handling must store
        // that index in App.faceDniRequest.
        shadowOf(security).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(SettingsOptionActivity.EXTRA_RESULT_INDEX, 3))
        assertEquals(3, App.faceDniRequest)
        settle()

        row(security, 2).performClick() // face DNI privacy: the bundled page in the HTML viewer
        // The extra holds the page itself, so a phrase from its text is enough to tell which page
        // was sent.
        assertTrue(shadowOf(security).nextStartedActivity.getStringExtra("extra_html")!!.contains("Face DNI compares"))
    }

    @Test
    fun contactlessPickerAndWatermarkSwitchWriteTheirSettings() {
        val contactless = open(ContactlessActivity::class.java)
        row(contactless, 1).performClick() // signal level
        val picker = shadowOf(contactless).nextStartedActivityForResult
        // Index 4 returned by the picker must land in App.btLevel unchanged.
        shadowOf(contactless).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(SettingsOptionActivity.EXTRA_RESULT_INDEX, 4))
        assertEquals(4, App.btLevel)

        // Forced off first, so the switch click has to turn it on.
        App.watermarkEnabled = false
        val watermark = open(SettingsWatermarkActivity::class.java)
        (row(watermark, 0) as android.view.ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<SwitchCompat>().single().performClick() }
        assertTrue(App.watermarkEnabled)
    }

    @Test
    fun deleteCacheEmptiesTheCacheDirectory() {
        val settings = open(SettingsActivity::class.java)
        // One file in a subdirectory and one at the top, so the delete has to clear nested content
        // too.
        File(settings.cacheDir, "images").apply { mkdirs() }.resolve("DNI.webp").writeBytes(ByteArray(8))
        File(settings.cacheDir, "open.png").writeBytes(ByteArray(8))
        val label = settings.getString(R.string.settings_delete_cache)
        // The delete row is found by its label, not by position. single fails if no row, or more
        // than one row, shows that text.
        val count = settings.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount
        (0 until count).map { row(settings, it) }.single { r -> ArrayList<View>().also { r.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }.performClick()
        // An empty listing, not a missing directory: if list() returned null, the !! would fail.
        assertEquals(emptyList<String>(), settings.cacheDir.list()!!.toList())
    }

    @Test
    fun canReadByTheCardScanFillsTheCanField() {
        val enterCan = open(EnterCanActivity::class.java)
        enterCan.findViewById<android.view.View>(R.id.enter_can_image).performClick()
        val scan = shadowOf(enterCan).nextStartedActivityForResult
        assertEquals(CardScanActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(enterCan).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(CardScanActivity.EXTRA_CAN, "123456"))
        // The CAN returned under CardScanActivity.EXTRA_CAN must appear in the CAN field as given.
        assertEquals("123456", enterCan.findViewById<android.widget.EditText>(R.id.enter_can_edit).text.toString())
    }
}
