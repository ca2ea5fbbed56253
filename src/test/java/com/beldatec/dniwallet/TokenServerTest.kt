package com.beldatec.dniwallet

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** mtlRequest against the token-server stand-in, over mutual TLS with the configuration's client certificate. */
@RunWith(RobolectricTestRunner::class)
class TokenServerTest {
    @After
    fun reset() {
        appConfig = null
        App.notifyToken = null
    }

    @Test
    fun tokensAreRegisteredAndDeletedOnlyWithTheClientCertificate() {
        StandIns.Running("AK", "SK").use { cloud ->
            App.notifyToken = "fcm:1"
            assertEquals(596, mtlRequest("Y12345678Z-[TOKEN]")) // no configuration, no client certificate
            appConfig = DWConfig().apply { mTLS = StandIns.socketFactory(client = true) }
            assertEquals(200, mtlRequest("Y12345678Z-[TOKEN]"))
            assertEquals(setOf("12345678Z-f" + "cm:1".toHex()), cloud.server.tokens.toSet())
            assertEquals(200, mtlRequest("Z12345678Z-[TOKEN]"))
            assertEquals(404, mtlRequest("Z12345678Z-[TOKEN]"))
            appConfig = DWConfig().apply { mTLS = StandIns.socketFactory(client = false) }
            assertEquals(401, mtlRequest("Y12345678Z-[TOKEN]"))
        }
    }
}
