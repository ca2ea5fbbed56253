package com.beldatec.dniwallet

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The app's own AWS helpers: S3 objects and DynamoDB items over HTTPS, each request signed
 * (Signature Version 4) with the configuration's accessKey and secretKey.
 */
private const val DWLOGIN_TABLE = "dwlogin"
private const val DWLOGIN_REGION = "eu-central-1"

/**
 * Lowercase hex, two digits per byte, as Signature Version 4 expects; e.g. bytes 0x0A, 0xFF give
 * "0aff".
 */
private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
/**
 * HMAC-SHA256 over the string's UTF-8 bytes, keyed with raw bytes so each derivation step can feed
 * the next.
 */
private fun hmac(key: ByteArray, s: String): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(s.toByteArray()) }
/**
 * A new formatter on each call, because SimpleDateFormat is not thread-safe. Always set to UTC, as
 * the signature and HTTP dates require.
 */
private fun utc(fmt: String) = SimpleDateFormat(fmt, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** Sends one signed request; returns the status, the body (null unless 2xx) and the headers. */
private fun awsRequest(method: String, service: String, region: String, host: String, path: String,
                       headers: Map<String, String>, body: ByteArray): Triple<Int, ByteArray?, Map<String, String>> {
    // Missing keys throw. The upload lets the exception through, while download and dynamoDB turn
    // it into null.
    val ak = accessKey ?: throw IllegalStateException("AWS access key not found")
    val sk = secretKey ?: throw IllegalStateException("AWS secret key not found")
    val now = Date()
    // Sixteen characters as yyyyMMddTHHmmssZ; the first eight are the day used in the credential
    // scope.
    val amzDate = utc("yyyyMMdd'T'HHmmss'Z'").format(now)
    val day = amzDate.substring(0, 8)
    val payloadHash = hex(sha256(body))
    // Caller headers are merged with the three signed ones, and on the same key the signed value
    // wins. Keys are lowercased and sorted because the canonical request and SignedHeaders both
    // list them in that order.
    val all = (headers + mapOf("host" to host, "x-amz-date" to amzDate, "x-amz-content-sha256" to payloadHash))
        .mapKeys { it.key.lowercase() }.toSortedMap()
    val signedHeaders = all.keys.joinToString(";")
    // The query string is always empty here. The path goes in as given, so it must already be
    // percent-encoded (s3Path does this).
    val canonical = "$method\n$path\n\n" + all.entries.joinToString("") { "${it.key}:${it.value.trim()}\n" } +
        "\n$signedHeaders\n$payloadHash"
    val scope = "$day/$region/$service/aws4_request"
    val toSign = "AWS4-HMAC-SHA256\n$amzDate\n$scope\n${hex(sha256(canonical.toByteArray()))}"
    // Signing key chain: HMAC of "AWS4" plus the secret over the day, then over region, service
    // and "aws4_request".
    var key = hmac("AWS4$sk".toByteArray(), day)
    for (part in listOf(region, service, "aws4_request")) key = hmac(key, part)

    val conn = URL("https://$host$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    // host is not set by hand; HttpURLConnection sends it from the URL, and it must equal the
    // signed value.
    all.forEach { (k, v) -> if (k != "host") conn.setRequestProperty(k, v) }
    conn.setRequestProperty("Authorization",
        "AWS4-HMAC-SHA256 Credential=$ak/$scope, SignedHeaders=$signedHeaders, Signature=${hex(hmac(key, toSign))}")
    // Only non-GET requests write a body. A GET signs the hash of zero bytes.
    if (method != "GET") {
        conn.doOutput = true
        conn.outputStream.use { it.write(body) }
    }
    val code = conn.responseCode
    // Error bodies are not read; callers only see the status.
    val bytes = if (code in 200..299) conn.inputStream.use { it.readBytes() } else null
    // Header names are case-insensitive: "Content-Type" finds "Content-type" too.
    val respHeaders = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
    // The status line comes under a null key and is skipped. Only the first value of each header
    // is kept.
    conn.headerFields.forEach { (k, v) -> if (k != null) respHeaders[k] = v.firstOrNull() ?: "" }
    conn.disconnect()
    return Triple(code, bytes, respHeaders)
}

/**
 * Each segment is encoded on its own so "/" stays a separator. URLEncoder's "+" for space becomes
 * %20; e.g. bucket "b" and key "a b/c" give "/b/a%20b/c".
 */
private fun s3Path(bucketName: String, keyName: String) =
    "/" + (listOf(bucketName) + keyName.split("/")).joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

/**
 * Stores [bytes] under [keyName]; [metadata] goes into x-amz-meta-* headers and [expiresDelay]
 * (seconds) into the object's Expires date. Returns the HTTP status; a failed connection throws.
 */
fun uploadBytesToS3(region: String, bucketName: String, keyName: String, bytes: ByteArray, cType: String,
                    metadata: Map<String, String> = emptyMap(), expiresDelay: Int? = null): Int {
    val headers = mutableMapOf("content-type" to cType)
    metadata.forEach { (k, v) -> headers["x-amz-meta-$k"] = v }
    expiresDelay?.let {
        // HTTP date of now plus expiresDelay seconds. The multiplication is done in Long, so large
        // delays do not overflow Int.
        headers["expires"] = utc("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(Date(System.currentTimeMillis() + it * 1000L))
    }
    return awsRequest("PUT", "s3", region, "s3.$region.amazonaws.com", s3Path(bucketName, keyName), headers, bytes).first
}

/** The object's bytes and response headers, or null when it can't be had. */
fun downloadBytesFromS3(region: String, bucketName: String, keyName: String): Pair<ByteArray?, Map<String, String>>? =
    try {
        val (code, body, headers) = awsRequest("GET", "s3", region, "s3.$region.amazonaws.com",
            s3Path(bucketName, keyName), emptyMap(), ByteArray(0))
        // Only 200 counts; any other status gives null, the same as an exception.
        if (code == 200) Pair(body, headers) else null
    } catch (e: Exception) {
        null
    }

/** Runs one DynamoDB operation ([op] such as "GetItem") on its JSON request; the JSON answer, or null. */
fun dynamoDB(op: String, region: String, json: String): String? =
    try {
        val (code, body, _) = awsRequest("POST", "dynamodb", region, "dynamodb.$region.amazonaws.com", "/",
            mapOf("content-type" to "application/x-amz-json-1.0", "x-amz-target" to "DynamoDB_20120810.$op"),
            json.toByteArray())
        // A 2xx status other than 200, or an empty body, also gives null.
        if (code == 200 && body != null) String(body, Charsets.UTF_8) else null
    } catch (e: Exception) {
        null
    }

/** The login request stored under [id] (DynamoDB GetItem answer), or null. */
fun dwlogin_getItem(id: String): String? =
    dynamoDB("GetItem", DWLOGIN_REGION, """{"TableName":"$DWLOGIN_TABLE","Key":{"id":{"S":${JSONObject.quote(id)}}}}""")

/** Marks the login request [id] as read by the app, with the time; true when the update was answered. */
fun dwlogin_updateItem(id: String): Boolean =
    dynamoDB("UpdateItem", DWLOGIN_REGION, """{"TableName":"$DWLOGIN_TABLE","Key":{"id":{"S":${JSONObject.quote(id)}}},""" +
        """"AttributeUpdates":{"date":{"Value":{"S":"$epochSwift"},"Action":"PUT"}}}""") != null
