package com.beldatec.dniwallet

import android.graphics.Color
import android.util.Base64
import com.beldatec.dni.NFCTypeEnum
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jose.crypto.RSASSAVerifier
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Links and QR codes into a project: the ids they carry, and the project loaded from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProjectLinkTest {
    @After
    fun reset() {
        accessKey = null
        secretKey = null
        appConfig = null
    }

    @Test
    fun linkFormsGiveTheProjectIds() {
        val p = DNIWalletProject("https://app.example/p/1700000000123:ES:42-7:12345678Z:3")
        assertEquals(listOf("1700000000123", "ES", "42", "7", "12345678Z"), listOf(p.timeStamp, p.cid, p.pid, p.eid, p.dniNum))
        assertEquals(NFCTypeEnum.values()[3], p.nfcType)
        assertEquals(1700000000000L, p.date!!.time)
        assertEquals("https://app.example/project/ES/42.html", p.urlProject)
        // The deep link as IntroActivity stores it.
        val path = DNIWalletProject("/p/1700000000:ES:42")
        assertEquals(listOf("ES", "42", null), listOf(path.cid, path.pid, path.eid))
        // Two fields are neither a request id nor a project.
        assertNull(DNIWalletProject("https://app.example/p/1700000000:ES").urlProject)
    }

    @Test
    fun requestIdLinkLoadsTheProjectAndItsAnswerIsSignedThenEncrypted() {
        val appKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val projectKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        appConfig = DWConfig().apply { prkey = appKeys.private; kid = "app-key" }
        StandIns.Running("AK", "SK").use { cloud ->
            accessKey = "AK"
            secretKey = "SK"
            cloud.server.putItem("dwlogin", JSONObject("""{"id":{"S":"req9"},"orgid":{"S":"ES"},"procid":{"S":"42"},"eid":{"S":"7"}}"""))
            val pukey = Base64.encodeToString(projectKeys.public.encoded, Base64.NO_WRAP)
            cloud.server.putPage("app.example/project/ES/42",
                """{"op":"login","organization":"Org","scope":"name!,dninum*","sign":"RS256","pukey":"$pukey","navColor":"#112233","timeout":"5"}""")
            cloud.server.putPage("app.example/project/ES/42.${App.lang()}.html", "<html>consent</html>")

            val ext = DNIWalletProjectExternal("https://app.example/p/req9")
            assertEquals(listOf("req9", "ES", "42", "7"), listOf(ext.awsRequestId, ext.cid, ext.pid, ext.eid))
            runBlocking { ext.loadProject() }
            assertNull(ext.dwProjectError)
            assertEquals("<html>consent</html>", ext.dwProjectHtml)
            assertEquals("https://app.example/project/ES/42.${App.lang()}.html", ext.dwProjectHtmlUrl)
            assertEquals(Color.parseColor("#112233"), ext.dniWalletProjectNavColor)
            val proj = ext.dwProject!!
            assertEquals("login", proj.op)
            assertEquals(5L, proj.timeout(3000))
            assertEquals(listOf(PrivacyId.NAME, PrivacyId.DNI_NUM), proj.privacyRequest.first.getMandatory_old())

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
