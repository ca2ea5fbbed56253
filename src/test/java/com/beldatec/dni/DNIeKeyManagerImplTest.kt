/*
 * Checks DNIeKeyManagerImpl over a PKCS12 store holding an RSA key under alias signing and an EC
 * key under alias auth, each with the chain copied from its TestKeys store.
 */
package com.beldatec.dni

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.security.KeyStore
import java.security.Principal
import java.security.cert.X509Certificate

class DNIeKeyManagerImplTest {
    @Test
    fun clientAliasFollowsKeyTypeAndIssuerAndKeysNeedTheStorePassword() {
        val rsa = TestKeys.make("signing", "CN=SIGNING")
        val ec = TestKeys.make("auth", "CN=AUTH", "-keyalg", "EC", "-groupname", "secp256r1")
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        for ((alias, from) in listOf("signing" to rsa, "auth" to ec))
            ks.setKeyEntry(alias, from.getKey(alias, TestKeys.PASS), TestKeys.PASS, from.getCertificateChain(alias))
        val km = DNIeKeyManagerImpl(ks, TestKeys.PASS, KeyManagerPolicy())
        val rsaIssuer: Principal = (rsa.getCertificate("signing") as X509Certificate).issuerX500Principal

        // With no issuers, the key type alone picks auth.
        assertEquals("auth", km.chooseClientAlias(arrayOf("EC"), null, null))
        // Given the RSA certificate's issuer, the RSA-backed signing is chosen even though EC is
        // listed first.
        assertEquals("signing", km.chooseClientAlias(arrayOf("EC", "RSA"), arrayOf(rsaIssuer), null))
        // EC with only the RSA issuer matches no entry, so the result is null.
        assertNull(km.chooseClientAlias(arrayOf("EC"), arrayOf(rsaIssuer), null))
        assertArrayEquals(rsa.getCertificateChain("signing"), km.getCertificateChain("signing"))
        assertEquals("EC", km.getPrivateKey("auth")!!.algorithm)
        // A manager opened with the wrong password gives null for the key instead of throwing.
        assertNull(DNIeKeyManagerImpl(ks, "wrong".toCharArray(), KeyManagerPolicy()).getPrivateKey("auth"))
    }
}
