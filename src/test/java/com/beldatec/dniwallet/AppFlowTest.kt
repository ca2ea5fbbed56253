package com.beldatec.dniwallet

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dni.DG1
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dni.Tools
import com.beldatec.dni.storedDocument
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.DERUTF8String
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
import stubs.StandInCard
import stubs.StandInIsoDep
import java.time.Duration

/** The start, the document list, the add flow and the document view (issue 5). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class])
class AppFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F2001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"

    /** A CDF with the authentication certificate's id, as the card holds it (6004). */
    val cdf = DERSequence(arrayOf(
        DERSequence(DERUTF8String("CertAutenticacion")), DERSequence(DEROctetString("CERT-AUTH-0001".toByteArray())),
        DERTaggedObject(true, 1, DERSequence(DERSequence(DEROctetString(byteArrayOf(0x3F, 0, 0x50, 0x15, 0x70, 0x04))))),
    )).encoded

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
        StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(mrz), "6004" to cdf))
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
        StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(mrz), "6004" to cdf))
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
