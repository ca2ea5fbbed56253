package com.beldatec.dniwallet

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.system.Os
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dni.DG1
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dni.Tools
import com.beldatec.dni.storedDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import stubs.StandInCard
import stubs.StandInIsoDep
import java.io.File
import java.time.Duration

/** The start, the document list, the add flow and the document view (issue 5). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class])
class AppFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F2001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(recycler: RecyclerView): List<View> {
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)?.text?.toString()

    private fun unlock(): Intent {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        return shadowOf(intro).nextStartedActivity
    }

    @Test
    fun unlockingWithNoDocumentOpensTheAddScreen() {
        assertEquals(AddRootCardActivity::class.java.name, unlock().component!!.className)
    }

    @Test
    fun unlockingWithAStoredDocumentListsItAndTappingItShowsTheCard() {
        // The stored document as a read leaves it (saveDocumentKt's file): the list finds it on unlocking.
        val face = Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFC81E3C.toInt()) }
        assertTrue(Tools.writeToFile("CAB123456.webp", storedDocument(face, mapOf("DG1" to StandInCard.dg1(mrz)))))
        val next = unlock()
        assertEquals(RootCardsListActivity::class.java.name, next.component!!.className)

        val list = Robolectric.buildActivity(RootCardsListActivity::class.java, next).setup().get()
        idle()
        val card = rows(list.findViewById(R.id.recycler_view)).single { text(it, R.id.card_text) != null }
        assertEquals("ANA GARCIA LOPEZ", text(card, R.id.card_text))
        card.performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals(DniActivity::class.java.name, open.component!!.className)
        assertEquals("CAB123456", App.nfcModel!!.documentNumber)

        val dni = Robolectric.buildActivity(DniActivity::class.java, open).setup().get()
        idle()
        assertNotNull(dni.findViewById<ImageView>(R.id.front).drawable)
        assertNotNull(dni.findViewById<ImageView>(R.id.back).drawable)
        // Expired on 1 January 2020: the days to expiry are negative, so the view says so.
        assertTrue(dni.findViewById<TextView>(R.id.certTextView).text.contains(app.getString(R.string.expired)))
    }

    /** What OpenImageActivity, which the manifest gives images to view, tells the user of [uri]. */
    private fun openedImageSays(uri: Uri): String {
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")
        assertEquals(OpenImageActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        ShadowToast.reset()
        Robolectric.buildActivity(OpenImageActivity::class.java, view).setup()
        // The check runs on an IO thread and shows its toast on the main one.
        for (i in 0 until 200) if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(25); idle() }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun theImageSharedFromTheCardOpensAsSignedAndAChangedCopyOrAPlainPngDoesNot() {
        val face = Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFC81E3C.toInt()) }
        assertTrue(Tools.writeToFile("CAB123456.webp", storedDocument(face, mapOf("DG1" to StandInCard.dg1(mrz)))))
        Os.setenv("h09", "CAB123456", true)
        App.nfcModel = NFCModel().apply { decode() }
        val dni = Robolectric.buildActivity(DniActivity::class.java).setup().get()
        idle()
        dni.findViewById<View>(R.id.share).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView as android.view.ViewGroup
        menu.getChildAt(menu.childCount - 1).performClick() // the card image, the menu's last item
        val share = shadowOf(dni).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(openedImageSays(shared).startsWith("Firma valida"))

        val images = File(app.cacheDir, "images")
        val changed = app.contentResolver.openInputStream(shared)!!.use { it.readBytes() }.also { it[40] = (it[40] + 1).toByte() }
        File(images, "changed.webp").writeBytes(changed)
        assertTrue(openedImageSays(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", File(images, "changed.webp"))).startsWith("Firma NO valida"))
        File(images, "plain.png").outputStream().use { face.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(openedImageSays(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", File(images, "plain.png"))).startsWith("Firma NO valida"))
    }

    @Test
    fun addFlowRefusesAnEmptyCanThenReadsTheCardIntoTheList() {
        App.initDniDocManager(app)
        val add = Robolectric.buildActivity(AddRootCardActivity::class.java).setup().get()
        rows(add.findViewById(R.id.recycler_view)).first { text(it, R.id.card_text) == app.getString(R.string.title_dni40) }.performClick()
        val enterCanIntent = shadowOf(add).nextStartedActivity
        assertEquals(EnterCanActivity::class.java.name, enterCanIntent.component!!.className)

        App.nfcTypeReading = NFCTypeEnum.UNKNOWN
        val enterCan = Robolectric.buildActivity(EnterCanActivity::class.java, enterCanIntent).setup().get()
        val nav = enterCan.findViewById<DWNavigationView>(R.id.navView)
        nav.rightBtn.performClick()
        assertNull(shadowOf(enterCan).nextStartedActivity)
        assertNotNull(enterCan.findViewById<EditText>(R.id.enter_can_edit).error)

        enterCan.findViewById<EditText>(R.id.enter_can_edit).setText("123456")
        nav.rightBtn.performClick()
        val scanIntent = shadowOf(enterCan).nextStartedActivity
        assertEquals(ScanNFCActivity::class.java.name, scanIntent.component!!.className)
        assertEquals(NFCTypeEnum.DNI40, App.nfcTypeReading)

        val progress = mutableListOf<Int>()
        val scan = Robolectric.buildActivity(ScanNFCActivity::class.java, scanIntent).setup().get()
        App.setHandleProgress { p, _ -> progress += p }
        StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(mrz), "6004" to StandIns.cdf))
        scan.onTagDiscovered(StandInIsoDep.tag())
        idle()
        assertEquals(listOf(20, 60, 80, 100), progress)
        // No token server answers here: the document is not stored, the card still reaches the list.
        val listIntent = shadowOf(scan).nextStartedActivity
        assertEquals(RootCardsListActivity::class.java.name, listIntent.component!!.className)
        val list = Robolectric.buildActivity(RootCardsListActivity::class.java, listIntent).setup().get()
        idle()
        val names = rows(list.findViewById(R.id.recycler_view)).mapNotNull { text(it, R.id.card_text) }
        assertEquals(listOf("ANA GARCIA LOPEZ"), names)
        assertNull(App.pendingRootCard)
    }

    @Test
    fun aReadWithTheWrongCanStoresNothingAndStaysOnTheScan() {
        App.initDniDocManager(app)
        App.nfcTypeReading = NFCTypeEnum.DNI40
        val intent = Intent(app, ScanNFCActivity::class.java).putExtra(Card_ID, 1L).putExtra(Card_CAN, "654321")
        val scan = Robolectric.buildActivity(ScanNFCActivity::class.java, intent).setup().get()
        StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(mrz), "6004" to StandIns.cdf))
        scan.onTagDiscovered(StandInIsoDep.tag())
        idle()
        assertNull(shadowOf(scan).nextStartedActivity)
        assertNull(App.pendingRootCard)
        assertTrue(App.dniDocManager.isEmpty())
    }

    @Test
    fun deletedAndMovedMarksGiveTheStatesTheirIdsAreNamedFor() {
        val setDG = NFCBase::class.java.getDeclaredMethod("setDG", String::class.java, ByteArray::class.java).apply { isAccessible = true }
        val deleted = NFCModel().apply { setDG.invoke(this, "DG1", StandInCard.dg1(mrz)); setDG.invoke(this, "FFF5", "20240101120000+0100".toByteArray()) }
        assertEquals("deleted", App.nameForID(byteArrayOf(0xFF.toByte(), 0xF5.toByte())))
        assertEquals(NFCStateEnum.DELETED.state, deleted.getDniDoc()?.state)
        val moved = NFCModel().apply { setDG.invoke(this, "DG1", StandInCard.dg1(mrz)); setDG.invoke(this, "FFF6", "20240101120000+0100".toByteArray()) }
        assertEquals(NFCStateEnum.MOVED.state, moved.getDniDoc()?.state)
    }
}
