/*
 * Exercises mtlRequest and the document registration flow against CloudStandIn under Robolectric,
 * with StandInIsoDep shadowing the NFC link. Each test starts the server and its HTTPS trust
 * through StandIns.Running. It also sets the global appConfig and App.notifyToken, which reset
 * clears after every test. The second test runs a whole card read in ScanNFCActivity, then the
 * swipe-to-delete path in RootCardsListActivity. It checks that the stored file, the in-memory
 * manager and the server's token set all change together.
 */
package com.beldatec.dniwallet

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dni.NFCTypeEnum
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowToast
import stubs.StandInCard
import stubs.StandInIsoDep

/** mtlRequest against the token-server stand-in, over mutual TLS with the configuration's client certificate. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class])
class TokenServerTest {
    /**
     * Three 30-character lines in the TD1 layout. StandInCard.dg1 turns them into the card's DG1.
     */
    private val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F3001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"

    @After
    fun reset() {
        // Both are global, so leaving them set would leak into later tests.
        appConfig = null
        App.notifyToken = null
    }

    @Test
    fun theTokenServerAnswersOnlyWithTheClientCertificate() {
        StandIns.Running("AK", "SK").use {
            App.notifyToken = "fcm:1"
            assertEquals(596, mtlRequest("ZCAB123456-[TOKEN]")) // no configuration, no client certificate
            // This factory trusts the server but presents no client certificate, and the server
            // answers 401.
            appConfig = DWConfig().apply { mTLS = StandIns.socketFactory(client = false) }
            assertEquals(401, mtlRequest("ZCAB123456-[TOKEN]"))
        }
    }

    @Test
    fun aReadDocumentIsRegisteredAndSwipingItAwayDeletesItsFileRowAndRegistration() {
        val app = RuntimeEnvironment.getApplication()
        // The document manager has to exist before the scan saves into it.
        App.initDniDocManager(app)
        App.notifyToken = "fcm:1"
        appConfig = DWConfig().apply { mTLS = StandIns.socketFactory(client = true) }
        StandIns.Running("AK", "SK").use { cloud ->
            App.nfcTypeReading = NFCTypeEnum.DNI40
            val intent = Intent(app, ScanNFCActivity::class.java).putExtra(Card_ID, 1L).putExtra(Card_CAN, "123456")
            val scan = Robolectric.buildActivity(ScanNFCActivity::class.java, intent).setup().get()
            // The card is set after the activity is built and before the tag arrives. Its files
            // are keyed by file id.
            StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(mrz), "0102" to StandIns.faceDG2(), "6004" to StandIns.cdf))
            // The read is driven through onTagDiscovered, and idling the looper lets the results
            // posted to the main thread land.
            scan.onTagDiscovered(StandInIsoDep.tag())
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly one registration must reach the server. It is built from the personal
            // number, the document number, the expiry 300101 widened to 20300101, and the hex of
            // the notify token.
            assertEquals(setOf("12345678Z-CAB123456-20300101-" + "fcm:1".tokenToHex()), cloud.server.tokens.toSet())
            val file = File(App.webpFName("CAB123456"))
            assertTrue(file.exists())

            // The list screen is built from the intent the finished scan started.
            val list = Robolectric.buildActivity(RootCardsListActivity::class.java, shadowOf(scan).nextStartedActivity).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
            // A manual measure and layout, so that view holders exist for
            // findViewHolderForAdapterPosition.
            recycler.measure(0, 0); recycler.layout(0, 0, 1080, 4000)
            val adapter = recycler.adapter as RootCardsAdapter
            val position = adapter.currentList.indexOfFirst { it.docNum == "CAB123456" }
            // What the swipe hands the adapter (ItemTouchHelperCallback.onSwiped)
            adapter.onItemDismiss(recycler.findViewHolderForAdapterPosition(position)!!, position)
            // Waits up to about ten seconds, in 50 ms steps with the looper idled each time, for
            // the row to leave the list. The loop ends early once the row is gone.
            for (i in 0 until 200) {
                if (adapter.currentList.none { it.docNum == "CAB123456" }) break
                Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
            }
            // The toast's view is a LinearLayout whose second child holds the message.
            val toast = (ShadowToast.getLatestToast().view as LinearLayout).getChildAt(1) as TextView
            assertEquals("El documento ha sido eliminado", toast.text.toString())
            assertTrue(adapter.currentList.none { it.docNum == "CAB123456" })
            assertFalse(file.exists())
            assertTrue(App.dniDocManager.isEmpty())
            assertTrue(cloud.server.tokens.isEmpty())
            // A second removal of the same number gets 404 as the pair's first element.
            assertEquals(404, runBlocking { adapter.removeDocNum("CAB123456") }.first)
        }
    }
}
