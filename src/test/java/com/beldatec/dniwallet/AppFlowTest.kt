package com.beldatec.dniwallet

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dni.DG1
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum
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

/** The start, the document list, the add flow and the document view (issue 5). */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** DG1 of a DNI 4.0 (TD1 MRZ) that expires on the given YYMMDD. */
    private fun dg1(expiry: String = "300101"): ByteArray {
        val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F${expiry}1ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"
        return byteArrayOf(0x61, 0x5D, 0x5F, 0x1F, 0x5A) + mrz.toByteArray()
    }

    private fun unlock(): Intent? {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        intro.onAuthenticated()
        return shadowOf(intro).nextStartedActivity
    }

    @Test
    fun unlockingWithNoDocumentOpensTheAddScreen() {
        val next = unlock()!!
        assertEquals(AddRootCardActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun unlockingWithADocumentOpensTheListShowingIt() {
        DniDocStore(app).add(DniDoc("CAB123456", NFCTypeEnum.DNI40.card, "ANA GARCIA LOPEZ", "12345678Z", "", 300101, NFCStateEnum.OK.state))
        val next = unlock()!!
        assertEquals(RootCardsListActivity::class.java.name, next.component!!.className)
        val list = Robolectric.buildActivity(RootCardsListActivity::class.java, next).setup().get()
        idle()
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 4000)
        val names = (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(R.id.card_text)?.text?.toString() }
        assertEquals(listOf("ANA GARCIA LOPEZ"), names)
    }

    @Test
    fun addFlowRefusesAnEmptyCanAndHandsTheCardAndCanToTheScan() {
        App.initDniDocManager(app)
        val add = Robolectric.buildActivity(AddRootCardActivity::class.java).setup().get()
        val recycler = add.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 4000)
        val dni40 = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.card_text)?.text == app.getString(R.string.title_dni40) }
        dni40.performClick()
        val enterCanIntent = shadowOf(add).nextStartedActivity
        assertEquals(EnterCanActivity::class.java.name, enterCanIntent.component!!.className)
        assertEquals(1L, enterCanIntent.getLongExtra(Card_ID, -1))

        App.nfcTypeReading = NFCTypeEnum.UNKNOWN
        val enterCan = Robolectric.buildActivity(EnterCanActivity::class.java, enterCanIntent).setup().get()
        val nav = enterCan.findViewById<DWNavigationView>(R.id.navView)
        nav.rightBtn.performClick()
        assertNull(shadowOf(enterCan).nextStartedActivity)
        assertNotNull(enterCan.findViewById<EditText>(R.id.enter_can_edit).error)

        enterCan.findViewById<EditText>(R.id.enter_can_edit).setText("123456")
        nav.rightBtn.performClick()
        val scan = shadowOf(enterCan).nextStartedActivity
        assertEquals(ScanNFCActivity::class.java.name, scan.component!!.className)
        assertEquals("123456", scan.getStringExtra(Card_CAN))
        assertEquals(1L, scan.getLongExtra(Card_ID, -1))
        assertEquals(NFCTypeEnum.DNI40, App.nfcTypeReading)
    }

    @Test
    fun documentViewRendersTheCardAndItsExpiry() {
        App.initDniDocManager(app)
        App.nfcModel = NFCModel().apply { dg1 = DG1(dg1("200101")) }
        val dni = Robolectric.buildActivity(DniActivity::class.java).setup().get()
        idle()
        assertNotNull(dni.findViewById<ImageView>(R.id.front).drawable)
        assertNotNull(dni.findViewById<ImageView>(R.id.back).drawable)
        // Expired in 2020: the days to expiry are negative, so the view says so.
        assertTrue(dni.findViewById<TextView>(R.id.certTextView).text.contains(app.getString(R.string.expired)))
    }

    @Test
    fun deletedAndMovedMarksGiveTheStatesTheirIdsAreNamedFor() {
        assertEquals("deleted", App.nameForID(byteArrayOf(0xFF.toByte(), 0xF5.toByte())))
        val model = NFCModel().apply { dg1 = DG1(dg1()) }
        // setDG is how a read or a stored document fills the model.
        val setDG = NFCBase::class.java.getDeclaredMethod("setDG", String::class.java, ByteArray::class.java).apply { isAccessible = true }
        setDG.invoke(model, "FFF5", "20240101120000+0100".toByteArray())
        assertEquals(NFCStateEnum.DELETED.state, model.getDniDoc()?.state)
    }
}
