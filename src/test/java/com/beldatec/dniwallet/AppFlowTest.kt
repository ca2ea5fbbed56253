/*
 * Drives the app's screens under Robolectric: unlocking, the stored-document list, the document
 * view, the add flow from the menu through EnterCanActivity to ScanNFCActivity, and
 * swipe-to-delete. It also covers the menu of card types, the shared card image checked by
 * OpenImageActivity, and the states that the FFF5 and FFF6 data set. Documents reach the list as
 * files written by Tools.writeToFile or saveDocument, and card reads go to StandInCard through the
 * shadowed IsoDep. State kept on App and in appConfig lasts across tests in the JVM, so reset
 * clears some after each test, and tests that change other shared lists undo those changes
 * themselves.
 */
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
import androidx.lifecycle.ViewModelProvider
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
import org.junit.After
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
    /**
     * A getter, so each use gives the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F2001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun reset() {
        // Cleared after each test so a later test does not inherit the mutual-TLS configuration or
        // the notify token.
        appConfig = null
        App.notifyToken = null
    }

    /**
     * A RecyclerView creates child views only during layout, so the list is measured and laid out
     * on a 1080 by 4000 area before its rows are read.
     */
    private fun rows(recycler: RecyclerView): List<View> {
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Null when the row has no view with that id, which is how cards and headers are told apart.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)?.text?.toString()

    /**
     * Lets up to a second of work posted on the main looper run, then passes the biometric prompt.
     * The activity the intro starts next shows where unlocking leads.
     */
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
        // The stored document as a read leaves it (saveDocument's file): the list finds it on unlocking.
        val face = Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFC81E3C.toInt()) }
        // The file is named after the document number, which unlocking finds when it lists stored
        // documents.
        assertTrue(Tools.writeToFile("CAB123456.webp", storedDocument(face, mapOf("DG1" to StandInCard.dg1(mrz)))))
        val next = unlock()
        assertEquals(RootCardsListActivity::class.java.name, next.component!!.className)

        val list = Robolectric.buildActivity(RootCardsListActivity::class.java, next).setup().get()
        idle()
        // single takes the one row with a card_text and fails if there is none or more than one.
        val card = rows(list.findViewById(R.id.recycler_view)).single { text(it, R.id.card_text) != null }
        assertEquals("ANA GARCIA LOPEZ", text(card, R.id.card_text))
        card.performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals(DniActivity::class.java.name, open.component!!.className)
        // Tapping the row sets App.nfcModel to the tapped document before DniActivity starts.
        assertEquals("CAB123456", App.nfcModel!!.documentNumber)

        val dniScreen = Robolectric.buildActivity(DniActivity::class.java, open).setup()
        val dni = dniScreen.get()
        idle()
        assertNotNull(dni.findViewById<ImageView>(R.id.front).drawable)
        assertNotNull(dni.findViewById<ImageView>(R.id.back).drawable)
        // Expired on 1 January 2020: the days to expiry are negative, so the view says so.
        assertTrue(dni.findViewById<TextView>(R.id.certTextView).text.contains(app.getString(R.string.expired)))
        // Turning the phone recreates the screen: it still shows the card's expiry.
        dniScreen.recreate(); idle()
        assertTrue(dniScreen.get().findViewById<TextView>(R.id.certTextView).text.contains(app.getString(R.string.expired)))
    }

    @Test
    fun swipingAwayTheFirstCardsOfAGroupKeepsItsTitleOverTheOthers() {
        // A notify token and a client socket factory for mutual TLS, so saveDocument talks to
        // StandIns.Running; `use` closes it at the end.
        App.notifyToken = "fcm:1"
        appConfig = DWConfig().apply { mTLS = StandIns.socketFactory(client = true) }
        StandIns.Running("AK", "SK").use {
            val face = Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888)
            for ((doc, name) in listOf("CAB123456" to "ANA", "CAB234567" to "EVA", "CAB345678" to "LUZ", "CAB456789" to "SOL")) {
                // Each MRZ differs only in document number and given name; padEnd fills the name
                // row to 30 characters.
                val efs = mapOf("DG1" to StandInCard.dg1("IDESP${doc}112345678Z<<<<<<8001011F3001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<$name".padEnd(30, '<')))
                assertTrue(saveDocument(storedDocument(face, efs), efs))
            }
            val next = unlock()
            // A new process builds the list at its first use; this JVM may hold one from an earlier test.
            RootCardDataSource.getCardDataSource(app).let { it.updateLiveDataExternally(it.buildRootCardsLiveData()) }
            val recycler = Robolectric.buildActivity(RootCardsListActivity::class.java, next).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
            idle()
            val adapter = recycler.adapter as RootCardsAdapter
            // The titles shown, headers included, in order; drop(1) removes the first of them.
            val shown = rows(recycler).mapNotNull { text(it, R.id.card_text) ?: text(it, R.id.header_text) }.drop(1) // below the app's name
            // Each round removes the first card. With four cards under one header, the expected
            // rows are header plus c2..c4, then header plus c3 and c4, then header plus c4, so the
            // header stays over the remaining cards.
            for (left in 3 downTo 1) {
                // Headers have an empty docNum, so this finds the first card.
                val position = adapter.currentList.indexOfFirst { it.docNum.isNotEmpty() }
                val gone = adapter.currentList[position].docNum
                adapter.onItemDismiss(recycler.findViewHolderForAdapterPosition(position)!!, position)
                // Polls up to 200 times, 50 ms apart, idling the main looper, until the removed
                // document is no longer in the adapter's list.
                for (i in 0 until 200) if (adapter.currentList.any { it.docNum == gone }) { Thread.sleep(50); idle() }
                assertEquals(shown.take(1) + shown.takeLast(left), rows(recycler).mapNotNull { text(it, R.id.card_text) ?: text(it, R.id.header_text) }.drop(1))
            }
        }
    }

    @Test
    fun aMenuCardInsertedThroughItsModelShowsItsTitleAndDescription() {
        val screen = Robolectric.buildActivity(AddRootCardActivity::class.java).setup()
        val add = screen.get()
        // ViewModelProvider scoped to the activity gives the same view model instance the screen's
        // list observes.
        val model = ViewModelProvider(add, MenuCardViewModelFactory(add))[MenuCardViewModel::class.java]
        val adapter = add.findViewById<RecyclerView>(R.id.recycler_view).adapter!!
        val count = adapter.itemCount
        // Inserted at position 0, so it becomes the first row with a card_text.
        model.insertMenuCard(0, NFCTypeEnum.DNI30, true, idTitle = R.string.title_dni30, idDescription = R.string.subtitle_dni30,
            backgroundColor = 0xFF203040.toInt(), imageAsset = R.drawable.c30, imageWidth = 856, imageHeight = 540)
        try {
            for (i in 0 until 200) if (adapter.itemCount == count) { Thread.sleep(25); idle() } // the list's diff runs off the main thread
            val first = rows(add.findViewById(R.id.recycler_view)).first { text(it, R.id.card_text) != null }
            assertEquals(app.getString(R.string.title_dni30), text(first, R.id.card_text))
            assertEquals(app.getString(R.string.subtitle_dni30), text(first, R.id.card_text_subtitle))
        } finally { // the menu's list outlives the test: the screen goes first, then the card
            screen.pause().stop().destroy()
            // Removes the first card of the shared menu list, the one inserted at position 0
            // above.
            MenuRootCardDataSource.getMenuRootDataSource().let { it.removeMenuRootCard(it.menuRootCardList.value!!.first()) }
        }
    }

    /** What OpenImageActivity, which the manifest gives images to view, tells the user of [uri]. */
    private fun openedImageSays(uri: Uri): String {
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")
        assertEquals(OpenImageActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // Clears earlier toasts so the wait below sees only this image's verdict.
        ShadowToast.reset()
        val opened = Robolectric.buildActivity(OpenImageActivity::class.java, view).create()
        // As on a device, an activity that finishes in onCreate is destroyed without starting.
        if (opened.get().isFinishing) opened.destroy() else opened.start().resume().visible()
        // The check runs on an IO thread and shows its toast on the main one; then the screen closes.
        for (i in 0 until 200) if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(25); idle() }
        // The activity finishes whichever verdict it shows.
        assertTrue(opened.get().isFinishing)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun theImageSharedFromTheCardOpensAsSignedAndAChangedCopyOrAPlainPngDoesNot() {
        val face = Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFC81E3C.toInt()) }
        assertTrue(Tools.writeToFile("CAB123456.webp", storedDocument(face, mapOf("DG1" to StandInCard.dg1(mrz)))))
        // Sets h09 to the stored document's number before NFCModel.decode runs; ShadowLinuxEnv
        // keeps this value for the current test only.
        Os.setenv("h09", "CAB123456", true)
        App.nfcModel = NFCModel().apply { decode() }
        val dni = Robolectric.buildActivity(DniActivity::class.java).setup().get()
        idle()
        dni.findViewById<View>(R.id.share).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView as android.view.ViewGroup
        menu.getChildAt(menu.childCount - 1).performClick() // the card image, the menu's last item
        // The started activity carries the real share intent in EXTRA_INTENT, and that intent
        // carries the image's URI in EXTRA_STREAM.
        val share = shadowOf(dni).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(openedImageSays(shared).startsWith("Firma valida"))

        val images = File(app.cacheDir, "images")
        // Adding one to the byte at offset 40 of the shared file must make the signature check
        // fail.
        val changed = app.contentResolver.openInputStream(shared)!!.use { it.readBytes() }.also { it[40] = (it[40] + 1).toByte() }
        File(images, "changed.webp").writeBytes(changed)
        assertTrue(openedImageSays(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", File(images, "changed.webp"))).startsWith("Firma NO valida"))
        // A PNG that was never signed is refused in the same way.
        File(images, "plain.png").outputStream().use { face.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(openedImageSays(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", File(images, "plain.png"))).startsWith("Firma NO valida"))
    }

    @Test
    fun addFlowRefusesAnEmptyCanThenReadsTheCardIntoTheList() {
        App.initDniDocManager(app)
        val add = Robolectric.buildActivity(AddRootCardActivity::class.java).setup().get()
        // Tapping the DNI 4.0 menu entry must lead to EnterCanActivity.
        rows(add.findViewById(R.id.recycler_view)).first { text(it, R.id.card_text) == app.getString(R.string.title_dni40) }.performClick()
        val enterCanIntent = shadowOf(add).nextStartedActivity
        assertEquals(EnterCanActivity::class.java.name, enterCanIntent.component!!.className)

        // Set to UNKNOWN first, so the later assert proves the CAN screen sets the reading type.
        App.nfcTypeReading = NFCTypeEnum.UNKNOWN
        val enterCan = Robolectric.buildActivity(EnterCanActivity::class.java, enterCanIntent).setup().get()
        val nav = enterCan.findViewById<DWNavigationView>(R.id.navView)
        nav.rightBtn.performClick()
        // With an empty CAN, no activity starts and the field shows an error.
        assertNull(shadowOf(enterCan).nextStartedActivity)
        assertNotNull(enterCan.findViewById<EditText>(R.id.enter_can_edit).error)

        enterCan.findViewById<EditText>(R.id.enter_can_edit).setText("123456")
        nav.rightBtn.performClick()
        val scanIntent = shadowOf(enterCan).nextStartedActivity
        assertEquals(ScanNFCActivity::class.java.name, scanIntent.component!!.className)
        assertEquals(NFCTypeEnum.DNI40, App.nfcTypeReading)

        val progress = mutableListOf<Int>()
        val scan = Robolectric.buildActivity(ScanNFCActivity::class.java, scanIntent).setup().get()
        // Registered after setup, so only progress from the read below is recorded.
        App.setHandleProgress { p, _ -> progress += p }
        StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(mrz), "6004" to StandIns.cdf))
        scan.onTagDiscovered(StandInIsoDep.tag())
        idle()
        // Exactly these four steps, in this order.
        assertEquals(listOf(20, 60, 80, 100), progress)
        // No token server answers here: the document is not stored, the card still reaches the list.
        val listIntent = shadowOf(scan).nextStartedActivity
        assertEquals(RootCardsListActivity::class.java.name, listIntent.component!!.className)
        val list = Robolectric.buildActivity(RootCardsListActivity::class.java, listIntent).setup().get()
        idle()
        val names = rows(list.findViewById(R.id.recycler_view)).mapNotNull { text(it, R.id.card_text) }
        assertEquals(listOf("ANA GARCIA LOPEZ"), names)
        // Reaching the list clears the pending card.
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
        // The failed read starts no activity, leaves no pending card and stores no document.
        assertNull(shadowOf(scan).nextStartedActivity)
        assertNull(App.pendingRootCard)
        assertTrue(App.dniDocManager.isEmpty())
    }

    @Test
    fun deletedAndMovedMarksGiveTheStatesTheirIdsAreNamedFor() {
        // setDG is not public on NFCBase, so it is called by reflection to build models without a
        // card read.
        val setDG = NFCBase::class.java.getDeclaredMethod("setDG", String::class.java, ByteArray::class.java).apply { isAccessible = true }
        val deleted = NFCModel().apply { setDG.invoke(this, "DG1", StandInCard.dg1(mrz)); setDG.invoke(this, "FFF5", "20240101120000+0100".toByteArray()) }
        // nameForID maps the identifier bytes FF F5 to deleted.
        assertEquals("deleted", App.nameForID(byteArrayOf(0xFF.toByte(), 0xF5.toByte())))
        // A model holding DG1 plus FFF5 data reports the DELETED state; with FFF6 instead, MOVED.
        assertEquals(NFCStateEnum.DELETED.state, deleted.getDniDoc()?.state)
        val moved = NFCModel().apply { setDG.invoke(this, "DG1", StandInCard.dg1(mrz)); setDG.invoke(this, "FFF6", "20240101120000+0100".toByteArray()) }
        assertEquals(NFCStateEnum.MOVED.state, moved.getDniDoc()?.state)
    }
}
