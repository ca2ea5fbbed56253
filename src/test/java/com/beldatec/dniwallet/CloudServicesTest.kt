/*
 * Exercises the app's top-level S3 and DynamoDB helpers against a StandIns.Running instance whose
 * server keeps what they send. Before each test, start creates that instance with a fixed key id
 * and secret and sets the app-wide accessKey and secretKey to the same values. After each test,
 * stop closes it and clears the keys so that later tests do not sign with them. The tests call the
 * helpers directly and check two things: the helpers' return values, and the objects, headers and
 * items that cloud.server stored.
 */
package com.beldatec.dniwallet

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The app's S3 and DynamoDB helpers, run against the stand-in (stubs/servers). */
class CloudServicesTest {
    private lateinit var cloud: StandIns.Running

    @Before
    fun start() {
        // The server takes the same key id and secret that the helpers read from accessKey and
        // secretKey; when the two differ, requests are refused, as
        // requestsSignedWithAnotherKeyAreRefused shows.
        cloud = StandIns.Running("AKTEST", "secret-test")
        accessKey = "AKTEST"
        secretKey = "secret-test"
    }

    @After
    fun stop() {
        cloud.close()
        accessKey = null
        secretKey = null
    }

    @Test
    fun objectIsStoredWithMetadataAndReadBack() {
        val bytes = "jwe-payload".toByteArray()
        // The key holds a slash and a space, and every read below uses that same name, so the
        // object must be stored under exactly that name.
        val status = uploadBytesToS3(region = "eu-central-1", bucketName = "shoebox.wallet.example", keyName = "jwe/a b.txt",
            bytes = bytes, cType = "text/plain", metadata = mapOf("apn" to "tok1"), expiresDelay = 60)
        assertEquals(200, status)
        assertArrayEquals(bytes, cloud.server.`object`("shoebox.wallet.example", "jwe/a b.txt"))
        // An expiresDelay of 60 must leave an "expires" header on the stored object.
        assertTrue(cloud.server.objectHeaders("shoebox.wallet.example", "jwe/a b.txt")!!.containsKey("expires"))

        // The result is a body and headers pair; user metadata comes back under the x-amz-meta-
        // prefix.
        val (body, headers) = downloadBytesFromS3("eu-central-1", "shoebox.wallet.example", "jwe/a b.txt")!!
        assertArrayEquals(bytes, body)
        assertEquals("text/plain", headers["Content-Type"])
        assertEquals("tok1", headers["x-amz-meta-apn"])
        // A key that was never stored yields null instead of an exception.
        assertNull(downloadBytesFromS3("eu-central-1", "shoebox.wallet.example", "jwe/missing"))
    }

    @Test
    fun requestsSignedWithAnotherKeyAreRefused() {
        // Only the secret changes while the key id still matches, so the refusal comes from the
        // signature check.
        secretKey = "wrong"
        // The upload returns the 403 status, and the DynamoDB getter below returns null for the
        // same reason.
        assertEquals(403, uploadBytesToS3("eu-central-1", "b", "k", byteArrayOf(1), "text/plain"))
        assertNull(dwlogin_getItem("req1"))
    }

    @Test
    fun loginRequestIsReadAndMarked() {
        // The item uses DynamoDB's typed JSON, with each value wrapped as {"S": ...}.
        cloud.server.putItem("dwlogin", JSONObject("""{"id":{"S":"req1"},"orgid":{"S":"ES"},"procid":{"S":"42"},"eid":{"S":"7"}}"""))
        val item = parseDNIWalletLoginItem(dwlogin_getItem("req1")!!)!!
        assertEquals(listOf("ES", "42", "7"), listOf(item.orgid, item.procid, item.eid))
        // An unknown id still gets a non-null answer from dwlogin_getItem; it is
        // parseDNIWalletLoginItem that turns that answer into null.
        assertNull(parseDNIWalletLoginItem(dwlogin_getItem("unknown")!!))

        assertTrue(dwlogin_updateItem("req1"))
        // Marking the request writes a "date" string attribute whose numeric value must be
        // positive.
        assertTrue(cloud.server.item("dwlogin", "req1").getJSONObject("date").getString("S").toLong() > 0)
    }
}
