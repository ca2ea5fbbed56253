package com.beldatec.dni

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.ClaveStandIn
import java.io.IOException
import java.io.InputStream
import java.net.CookieManager
import java.net.URI
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Cl@ve login against its stand-in, the citizen's certificate handed over by DNIeKeyManagerImpl. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClaveAuthenticationTest {
    companion object {
        private val PASS = TestKeys.PASS
        /**
         * The SAN carries two DNS names, so one server certificate passes host checks for either
         * host the flow reaches.
         */
        private val server by lazy { TestKeys.make("server", "CN=pasarela.clave.gob.es", "-ext", "SAN=dns:pasarela.clave.gob.es,dns:sede.administracion.gob.es") }
        private val citizen by lazy { TestKeys.make("citizen", "CN=ANA GARCIA LOPEZ") }
    }

    private lateinit var standIn: ClaveStandIn

    @Before
    fun start() {
        standIn = ClaveStandIn(server, PASS)
        standIn.addCitizen(citizen.getCertificate("citizen") as X509Certificate)
    }

    @After
    fun stop() = standIn.close()

    private fun login(credential: KeyStore, gateway: String = "Proxy"): ClaveAuthentication.ClaveBean {
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("clave", server.getCertificate("server")) }
        val tmf = TrustManagerFactory.getInstance("PKIX").apply { init(trust) }
        val ssl = SSLContext.getInstance("TLS")
        // The client side of the handshake is DNIeKeyManagerImpl over `credential`, opened with
        // PASS; null leaves the random source to the default.
        ssl.init(arrayOf(DNIeKeyManagerImpl(credential, PASS, KeyManagerPolicy())), tmf.trustManagers, null)
        // Base64 of a minimal AuthnRequest; its ID _req42, like RelayState back42, must come back
        // in the service provider's answer.
        val request = Base64.getEncoder().encodeToString("<AuthnRequest ID=\"_req42\"/>".toByteArray())
        val page = """<html><body><form name="sp" action="https://pasarela.clave.gob.es/$gateway/ServiceProvider" method="post">
            <input type="hidden" name="SAMLRequest" value="$request"/><input type="hidden" name="RelayState" value="back42"/>
            </form></body></html>"""
        // build then doClave returns a ClaveBean holding the final HTTP status and body.
        return ClaveAuthentication.Builder(page, "name", "sp", RuntimeEnvironment.getApplication())
            .setSSLSocketFactory(ssl.socketFactory).build().doClave()
    }

    @Test
    fun registeredCertificateLogsInAndTheServiceProviderAnswerIsReturned() {
        val bean = login(citizen)
        assertEquals(200, bean.responseCode)
        val answer = bean.getStringResponse()
        // The whole answer is the assertion message, so a failure prints the page received.
        assertTrue(answer, answer.contains("<p id=\"subject\">CN=ANA GARCIA LOPEZ</p>"))
        assertTrue(answer, answer.contains("<p id=\"inResponseTo\">_req42</p><p id=\"relayState\">back42</p>"))
    }

    @Test
    fun proxy2ChainChoosesAfirmaAndFollowsRelativeActions() {
        val bean = login(citizen, "Proxy2")
        assertEquals(200, bean.responseCode)
        assertTrue(bean.getStringResponse().contains("<p id=\"subject\">CN=ANA GARCIA LOPEZ</p><p id=\"inResponseTo\">_req42</p>"))
    }

    @Test
    fun unknownCertificateIsRefusedWithTheServersErrorPage() {
        val bean = login(TestKeys.make("stranger", "CN=MALLORY"))
        assertEquals(401, bean.responseCode)
        assertTrue(bean.getStringResponse().contains("Certificate not accepted"))
    }

    @Test
    fun aRefreshedOrDeletedCookieReplacesTheOldOne() {
        val policy = CookiePolicyHandler()
        val jar = CookieManager(null, policy)
        val uri = URI("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")
        // Two cookies with the same name and path: the second replaces the first, so only
        // JSESSIONID=new is sent.
        jar.put(uri, mapOf("Set-Cookie" to listOf("JSESSIONID=old; Path=/")))
        jar.put(uri, mapOf("Set-Cookie" to listOf("JSESSIONID=new; Path=/")))
        assertEquals("JSESSIONID=new", policy.cookieHeaderFor(uri))
        // Max-Age=0 deletes the cookie, leaving no header at all for the URI.
        jar.put(uri, mapOf("Set-Cookie" to listOf("JSESSIONID=new; Path=/; Max-Age=0")))
        assertNull(policy.cookieHeaderFor(uri))
    }

    @Test(expected = IOException::class)
    fun aPageCutOffByAReadErrorIsNotTakenAsWhole() {
        // The stream yields six '<' characters and then throws, the way a dropped connection would
        // in mid-page. setContent must let the IOException out instead of parsing the six
        // characters as the whole page.
        var n = 0
        val reset = object : InputStream() {
            override fun read(): Int = if (n++ < 6) '<'.code else throw IOException("Connection reset")
        }
        HTMLParser(RuntimeEnvironment.getApplication()).setContent(reset)
    }
}
