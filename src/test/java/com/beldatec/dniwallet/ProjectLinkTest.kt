/*
 * Drives the app's project flow under Robolectric, from an incoming link or a scanned QR code to
 * the uploaded login answer. withProject prepares each scenario: it stores login request req9 for
 * project ES/42 on the server, along with the project's JSON descriptor and its consent page. It
 * also gives the emulated network the internet capability, sets the app's keys and signing config,
 * and then runs the test body. The flow tests build each activity from the intent the previous one
 * started, and goOnUploadsTheLogin checks the outcome: the page callback, the signed object in the
 * authlogin bucket, and the dated request. reset clears the app-wide state after each test and
 * between the links within one test.
 */
package com.beldatec.dniwallet

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dni.Tools
import com.beldatec.dni.storedDocument
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jose.crypto.RSASSAVerifier
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.CloudStandIn
import stubs.StandInCard
import java.time.Duration

/** Links and QR codes into a project: the ids they carry, and the project loaded from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProjectLinkTest {
    /**
     * These fields are app-wide, so keys, config or a project left by one test would still be set
     * in the next.
     */
    @After
    fun reset() {
        accessKey = null
        secretKey = null
        appConfig = null
        App.dniWalletProjectExternal = null
        App.resetLinkDNIQRProject()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lazy generates each 2048-bit pair once per test instance, and only when first used.
     * projectKeys' public half is published in the descriptor and its private half decrypts the
     * answer, while appKeys sign that answer.
     */
    private val projectKeys: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
    private val appKeys: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

    /** The stand-in with the login request "req9" of project ES/42 and the project's files, as its server holds them; the app signs with [appKeys]. */
    private fun withProject(block: (CloudStandIn) -> Unit) = StandIns.Running("AK", "SK").use { cloud ->
        val network = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability, so the app sees a connection before
        // it fetches anything.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        accessKey = "AK"
        secretKey = "SK"
        // The app signs with the private half of appKeys under key id "app-key", and the checks
        // verify with the public half.
        appConfig = DWConfig().apply { prkey = appKeys.private; kid = "app-key" }
        cloud.server.putItem("dwlogin", JSONObject("""{"id":{"S":"req9"},"orgid":{"S":"ES"},"procid":{"S":"42"},"eid":{"S":"7"}}"""))
        // The project's public key goes into the descriptor as Base64 of its encoded form, with no
        // line breaks, so it fits inside the JSON string.
        val pukey = Base64.encodeToString(projectKeys.public.encoded, Base64.NO_WRAP)
        // The descriptor sits at the project's path with no extension, and the consent page sits
        // at the same path plus the app language and ".html", which is the URL that
        // requestIdLinkLoadsTheProject expects.
        cloud.server.putPage("app.example/project/ES/42",
            """{"op":"login","organization":"Org","scope":"name!,dninum*","sign":"RS256","pukey":"$pukey","navColor":"#112233","timeout":"5"}""")
        cloud.server.putPage("app.example/project/ES/42.${App.lang()}.html", "<html>consent</html>")
        // use closes the instance when block returns or throws.
        block(cloud.server)
    }

    /** Runs the main looper until [done] holds; the app's network work runs on other threads. */
    private fun <T> await(done: () -> T?): T {
        // Tries at most 400 times with 25 ms sleeps, so about 10 s plus idling time, before giving
        // up; the first non-null value of done ends the wait and is returned.
        repeat(400) {
            // Idling first runs the work posted back to the main thread, so done sees its effects
            // on this pass.
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * The link, resolved through the manifest, opens the intro; unlocking lists the stored document;
     * picking it opens the project's consent page; going on there uploads the signed answer.
     */
    private fun linkReachesTheProjectAndTheLogin(link: String) {
        // Three 30-character lines in the TD1 layout, from which StandInCard.dg1 builds DG1.
        val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F2001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"
        val face = Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The card is written before withProject runs, so the list has something to show once the
        // intro is unlocked.
        assertTrue(Tools.writeToFile("CAB123456.webp", storedDocument(face, mapOf("DG1" to StandInCard.dg1(mrz)))))
        withProject { server ->
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            // single() fails if the manifest routes the link to no activity or to more than one,
            // so the test also checks the intent filters.
            val target = app.packageManager.queryIntentActivities(view, 0).single().activityInfo
            assertEquals(IntroActivity::class.java.name, target.name)
            // setClassName makes the intent explicit for the resolved activity while keeping the
            // link as its data.
            val intro = Robolectric.buildActivity(IntroActivity::class.java, view.setClassName(app, target.name)).setup().get()
            // The clock advances one second before the current biometric session is made to
            // succeed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            // The list screen is built from whatever the intro started, once that intent exists.
            val list = Robolectric.buildActivity(RootCardsListActivity::class.java, await { shadowOf(intro).nextStartedActivity }).setup().get()
            // The RecyclerView is measured and laid out by hand, so its item views exist and can
            // be searched and clicked.
            val recycler = list.findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
            val card = (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.card_text)?.text == "ANA GARCIA LOPEZ" }
            card.performClick()

            // Opening the project can wait on network work off the main thread, so the test polls
            // until the next activity has started.
            val open = await { shadowOf(list).nextStartedActivity }
            assertEquals(DNIQRProjectActivity::class.java.name, open.component!!.className)
            val project = Robolectric.buildActivity(DNIQRProjectActivity::class.java, open).setup().get()
            val web = project.findViewById<WebView>(R.id.webView)
            // The WebView gets the consent HTML as data, from the page stored for the language
            // App.lang() returns.
            assertEquals("<html>consent</html>", shadowOf(web).lastLoadDataWithBaseURL.data)
            val answer = JSONObject(goOnUploadsTheLogin(web, server))
            // did joins the project's orgid and procid with a colon (ES:42), and dninum carries
            // the stored card's number with the prefix shown.
            assertEquals(listOf("ES:42", "DNI40:12345678Z"), listOf(answer.getString("did"), answer.getString("dninum")))
            // The project's own token carries the link's eid and the picked card's age.
            val token = JSONObject(JWSObject.parse(App.dniWalletProjectExternal!!.jws).payload.toString())
            assertEquals(listOf("7", "true"), listOf(token.getString("eid"), token.getString("over18")))
        }
    }

    /** The page navigates to [url], as a tap on its link does. */
    private fun navigate(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        // The request looks like a tap in the main frame: a GET with a user gesture, no redirect
        // and no headers, passed straight to the client's shouldOverrideUrlLoading.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** Going on past the consent page runs the login: the page gets its result, the signed answer is uploaded and the request dated. */
    private fun goOnUploadsTheLogin(web: WebView, server: CloudStandIn): String {
        // The last path segment dniwallet_consent on the app's own host means going on;
        // declinedConsentOrAnOutsidePageRunsNoLogin shows that another host, or another segment,
        // runs nothing.
        navigate(web, "https://app.example/project/ES/dniwallet_consent")
        // The wait ends only on evaluated script that starts with dniwallet_process_done, so
        // earlier scripts are skipped.
        assertEquals("dniwallet_process_done(200,'','4','8');", await { shadowOf(web).lastEvaluatedJavascript.takeIf { it.startsWith("dniwallet_process_done") } })
        // The answer is stored in the authlogin.app.example bucket under the request id, as a JWS
        // that must verify with the app's public key.
        val jws = JWSObject.parse(String(server.`object`("authlogin.app.example", "req9")))
        assertTrue(jws.verify(RSASSAVerifier(appKeys.public as RSAPublicKey)))
        // The dwlogin item gains a date attribute, the same marking that dwlogin_updateItem does
        // in CloudServicesTest.
        assertNotNull(server.item("dwlogin", "req9").optJSONObject("date"))
        return jws.payload.toString()
    }

    /**
     * The custom scheme goes through the same manifest lookup as the web links.
     */
    @Test
    fun customSchemeLinkReachesTheProjectAndTheLogin() = linkReachesTheProjectAndTheLogin("dniwallet://p/req9")

    /**
     * reset runs before each link because App state from the previous run would still be set.
     */
    @Test
    fun webLinkReachesTheProjectAndTheLogin() =
        listOf("https://app.example/p/req9", "https://app.example/sq/req9").forEach { reset(); linkReachesTheProjectAndTheLogin(it) }

    /** The scanner hands its result to the screen's callback as zxing's decoder does: through the view's result handler. */
    private fun scan(text: String): ScanDniQRActivity {
        // The camera permission is granted before setup, so the screen can open its scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.VIBRATE)
        val activity = Robolectric.buildActivity(ScanDniQRActivity::class.java).setup().get()
        val barcodeView = activity.findViewById<DecoratedBarcodeView>(R.id.dniqr_scanner).barcodeView
        // resultHandler is private in BarcodeView and is read by reflection; a
        // zxing_decode_succeeded message with a BarcodeResult reaches the screen the same way a
        // real decode does.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(barcodeView) as android.os.Handler
        val result = BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget()
        return activity
    }

    /**
     * Both the /p/ and the /c/ forms of req9 must reach project ES/42 and its login.
     */
    @Test
    fun projectQrCodeOpensTheProject() = listOf("https://app.example/p/req9", "https://app.example/c/req9").forEach { code ->
        withProject { server ->
            val scanner = scan(code)
            val open = await { shadowOf(scanner).nextStartedActivity }
            assertEquals(DNIQRProjectActivity::class.java.name, open.component!!.className)
            val project = Robolectric.buildActivity(DNIQRProjectActivity::class.java, open).setup().get()
            val web = project.findViewById<WebView>(R.id.webView)
            assertEquals("<html>consent</html>", shadowOf(web).lastLoadDataWithBaseURL.data)
            assertEquals(listOf("ES", "42"), listOf(App.dniWalletProjectExternal!!.cid, App.dniWalletProjectExternal!!.pid))
            goOnUploadsTheLogin(web, server)
        }
    }

    @Test
    fun declinedConsentOrAnOutsidePageRunsNoLogin() = withProject { server ->
        val scanner = scan("https://app.example/c/req9")
        // The project screen comes from the scanner's intent, as in projectQrCodeOpensTheProject.
        val project = Robolectric.buildActivity(DNIQRProjectActivity::class.java, await { shadowOf(scanner).nextStartedActivity }).setup().get()
        val web = project.findViewById<WebView>(R.id.webView)
        // A page of another site, whatever its path, is just shown.
        navigate(web, "https://example.org/help/dniwallet_close")
        // The outside page is loaded in the WebView, and the screen stays open.
        assertEquals(listOf(false, "https://example.org/help/dniwallet_close"), listOf(project.isFinishing, shadowOf(web).lastLoadedUrl))
        // Declining on the app's host: after a second, no script has been evaluated and nothing
        // has been uploaded.
        navigate(web, "https://app.example/project/ES/dniwallet_no_consent")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        assertNull(server.`object`("authlogin.app.example", "req9"))
        // Consent still works after the decline, so declining does not end the flow.
        goOnUploadsTheLogin(web, server)
    }

    @Test
    fun qrCodeThatIsNoProjectLinkLeavesNoProject() {
        // The path has the same shape, but the host is different.
        val scanner = scan("https://example.org/p/req9")
        // The scanner finishes without starting anything and without setting a project.
        await { scanner.isFinishing.takeIf { it } }
        assertNull(shadowOf(scanner).nextStartedActivity)
        assertNull(App.dniWalletProjectExternal)
    }

    @Test
    fun linkFormsGiveTheProjectIds() {
        // The colon-separated fields after /p/ are the timestamp, cid, pid with eid after the
        // dash, the document number, and an index into NFCTypeEnum (3 here).
        val p = DNIWalletProject("https://app.example/p/1700000000123:ES:42-7:12345678Z:3")
        assertEquals(listOf("1700000000123", "ES", "42", "7", "12345678Z"), listOf(p.timeStamp, p.cid, p.pid, p.eid, p.dniNum))
        assertEquals(NFCTypeEnum.values()[3], p.nfcType)
        // The date keeps only whole seconds: 1700000000123 ms becomes 1700000000000.
        assertEquals(1700000000000L, p.date!!.time)
        // urlProject is the link's host plus /project/, then cid/pid and ".html".
        assertEquals("https://app.example/project/ES/42.html", p.urlProject)
        // The deep link as IntroActivity stores it.
        val path = DNIWalletProject("/p/1700000000:ES:42")
        // Without a "-7" after the pid, eid stays null.
        assertEquals(listOf("ES", "42", null), listOf(path.cid, path.pid, path.eid))
        // Two fields are neither a request id nor a project.
        assertNull(DNIWalletProject("https://app.example/p/1700000000:ES").urlProject)
    }

    @Test
    fun requestIdLinkLoadsTheProjectAndItsAnswerIsSignedThenEncrypted() {
        withProject {
            // The request id is the link's last path segment, and cid, pid and eid match the
            // dwlogin item req9 stored by withProject before loadProject runs.
            val ext = DNIWalletProjectExternal("https://app.example/p/req9")
            assertEquals(listOf("req9", "ES", "42", "7"), listOf(ext.awsRequestId, ext.cid, ext.pid, ext.eid))
            // loadProject suspends, and runBlocking waits for it.
            runBlocking { ext.loadProject() }
            assertNull(ext.dwProjectError)
            assertEquals("<html>consent</html>", ext.dwProjectHtml)
            assertEquals("https://app.example/project/ES/42.${App.lang()}.html", ext.dwProjectHtmlUrl)
            // The descriptor's "#112233" is parsed into an int colour.
            assertEquals(Color.parseColor("#112233"), ext.dniWalletProjectNavColor)
            val proj = ext.dwProject!!
            assertEquals("login", proj.op)
            assertEquals("ES:42", proj.did)
            // The descriptor's "timeout":"5" comes back as 5.
            assertEquals(5L, proj.timeout(3000))
            // Scope "name!,dninum*" puts both ids, in that order, in the mandatory list of the
            // first block.
            assertEquals(listOf(PrivacyId.NAME, PrivacyId.DNI_NUM), proj.privacyRequest.first.getMandatory_old())

            // With payloadJson set, jwe yields the payload signed with appKeys under kid "app-key"
            // and then encrypted to the descriptor's pukey; the lines below undo this in reverse
            // order.
            proj.payloadJson = """{"over18":"true"}"""
            val jwe = JWEObject.parse(proj.jwe)
            jwe.decrypt(RSADecrypter(projectKeys.private))
            val jws = JWSObject.parse(jwe.payload.toString())
            assertTrue(jws.verify(RSASSAVerifier(appKeys.public as RSAPublicKey)))
            assertEquals("app-key", jws.header.keyID)
            assertEquals("""{"over18":"true"}""", jws.payload.toString())
        }
    }
}
