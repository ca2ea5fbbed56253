/*
 * Packs payloads for a storage bucket and reads them back. A JSON payload is signed as an ES256
 * JWS with the configured private key. That JWS is then encrypted into an ECDH-ES/A256GCM JWE for
 * the configured public key, and the result is passed to uploadBytesToS3 in the eu-central-1
 * region. Photo bytes go through the same upload helper, and App.notifyToken is added as "apn"
 * metadata when it is set. verifyAndDecodeJwt runs the pipeline in reverse, and every function
 * reads its keys from the shared appConfig.
 */
package com.beldatec.dniwallet

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JOSEObject
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDHDecrypter
import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.util.Base64URL
import java.io.File
import java.text.ParseException
import org.json.JSONObject

/**
 * Status codes returned by s3PhotoSave and s3ShoeboxFront; both return 200 when the upload call
 * completes.
 */
val ErrorNotFound = 404
val ErrorDocumentNumber = 720
val ErrorSamePhoto = 721
val ErrorPreparingWebp = 722
val shoeboxRegion = "eu-central-1"
val webpContentType = "image/webp"

/**
 * Wraps a compact JWS in a compact JWE addressed to the configured P-256 public key. Any failure,
 * including missing config, yields null, and s3Shoebox then skips the upload.
 */
fun jweShoebox(jws: String): String? {
    try {
        val config = appConfig ?: throw IllegalStateException("Public key not found")
        val publicKey = config.qrshoeboxPublic ?: throw IllegalStateException("Public key not found")

        // Build the JWE header with key ID and expiration time
        val jweHeader = JWEHeader.Builder(
            JWEAlgorithm.ECDH_ES,
            EncryptionMethod.A256GCM
        ).customParams(
            mapOf(
                "alg" to JWEAlgorithm.ECDH_ES.name,
                "kid" to config.qrshoeboxKID,
                "typ" to "JWE",
                "iss" to "https://wallet.example/",
                "exp" to epochPlusSwift()
            )
        ).build()

        // Create the JWE object with the header and payload
        val jweObject = JWEObject(jweHeader, Payload(jws))

        // The public key is bound to curve P-256 and tagged with the same kid as the header.
        val ecKey: ECKey = ECKey.Builder(Curve.P_256, publicKey)
            .keyID(config.qrshoeboxKID)
            .build()
        val encrypter = ECDHEncrypter(ecKey.toECPublicKey())

        // Encrypt the JWE object
        jweObject.encrypt(encrypter)

        // Serialize the JWE object to a string
        return jweObject.serialize()
    } catch (_: Exception) {
        return null
    }
}

/**
 * Signs the payload with ES256 and throws IllegalStateException when appConfig or its private key
 * is absent. Here "exp" is stored as a string, while jweShoebox stores the raw value.
 */
@Throws(JOSEException::class)
fun jwsShoebox(payloadJson: String): String {
    val config = appConfig ?: throw IllegalStateException("Private key not found")
    val privateKey = config.qrshoebox ?: throw IllegalStateException("Private key not found")

    // Build the JWS header with key ID and expiration time
    val jwsHeader = JWSHeader.Builder(JWSAlgorithm.ES256).customParams(
        mapOf(
            "alg" to JWSAlgorithm.ES256,
            "kid" to config.qrshoeboxKID,
            "typ" to "JWS",
            "iss" to "https://wallet.example/",
            "exp" to epochPlusSwift().toString()
        )
    ).build()
    // Sign the JWS
    val signer = ECDSASigner(privateKey)
    // Create the JWS object with the header and payload
    val jwsObject = JWSObject(jwsHeader, Payload(payloadJson))
    // Signing has to come first, because serialize only works on an object that is already signed.
    jwsObject.sign(signer)
    return jwsObject.serialize() // Serialize to compact form
}

/**
 * Uploads the cached webp for the document number. It returns ErrorDocumentNumber when there is no
 * number and ErrorNotFound when the file is missing or the checks throw. It returns ErrorSamePhoto
 * when the file was modified within the last seven days and ErrorPreparingWebp when reading fails;
 * otherwise it returns 200.
 */
fun s3PhotoSave(nfcModel: NFCModel, passId: String): Int {
    val docNum = nfcModel.documentNumber ?: return ErrorDocumentNumber
    val webpFile = File(App.webpFName(docNum))
    val webpFRaw: ByteArray = try {
        if (webpFile.exists())
            // The cutoff is 7 × 86400 × 1000 = 604,800,000 ms, which still fits in Int. For
            // example, a file modified three days ago is newer than the cutoff, so the function
            // returns ErrorSamePhoto.
            if (webpFile.lastModified() > System.currentTimeMillis() - 7 * 86400 * 1000)
                return ErrorSamePhoto
            else
                try {
                    webpFile.readBytes()
                } catch (_: Exception) {
                    return ErrorPreparingWebp
                }
        else
            return ErrorNotFound
    } catch (_: Exception) {
        return ErrorNotFound
    }
    // The object key comes from getPassIdWFN, and the metadata always carries passId.
    val webpFName = "webpa/${nfcModel.getPassIdWFN()}.webp"
    val md = mutableMapOf("passId" to passId)
    App.notifyToken?.let { token -> md["apn"] = token }
    uploadBytesToS3(
        region = shoeboxRegion,
        bucketName = "shoebox.wallet.example",
        keyName = webpFName,
        bytes = webpFRaw,
        cType = webpContentType,
        metadata = md,
        expiresDelay = 60 * 60 * 2) // 2 hours
    // 200 is returned once uploadBytesToS3 returns; any value it yields is not inspected, and
    // exceptions from it propagate.
    return 200
}

/**
 * Runs sign, then encrypt, then upload as text/plain. Exceptions are swallowed and a null JWE
 * skips the upload, so the caller gets no signal either way.
 */
fun s3Shoebox(bucketName: String, keyName: String, payloadJson: String) {
    try {
        val jws = jwsShoebox(payloadJson)
        val jwe = jweShoebox(jws)
        if (jwe != null) {
            val md = mutableMapOf<String, String>()
            App.notifyToken?.let { token -> md["apn"] = token }
            uploadBytesToS3(region = shoeboxRegion,
                bucketName = bucketName,
                keyName = keyName,
                bytes = jwe.toByteArray(),
                cType = "text/plain",
                metadata = md,
                expiresDelay = 60 * 60 * 2) // 2 hours
        }
    } catch (_: Exception) {
    }
}

/**
 * Uploads caller-supplied webp bytes; any exception from the upload becomes ErrorPreparingWebp.
 */
fun s3ShoeboxFront(bucketName: String, keyName: String, webp: ByteArray): Int {
    try {
        val md = mutableMapOf<String, String>()
        App.notifyToken?.let { token -> md["apn"] = token }
        uploadBytesToS3(region = shoeboxRegion,
            bucketName = bucketName,
            keyName = keyName,
            bytes = webp,
            cType = webpContentType,
            metadata = md,
            expiresDelay = 60 * 60 * 2) // 2 hours
    } catch (_: Exception) {
        return ErrorPreparingWebp
    }
    return 200
}

/**
 * Accepts a 3-part JWS or a 5-part JWE that wraps one. It returns the payload as a map only after
 * the kid, typ and ES256 signature checks pass. It returns null when the private key is absent or
 * any step throws.
 */
fun verifyAndDecodeJwt(jwt: String): Map<String, Any>? {
    val privateKey = appConfig?.qrshoebox
    if (privateKey != null)
        try {
            var tokenJWS = jwt
            // Limit 6 makes oversized tokens fail the size check: "a.b.c.d.e.f.g" splits into 6
            // parts, and require(5) rejects it.
            var parts = tokenJWS.split(".", limit = 6)
            // A five-part token is a JWE wrapping the signed JWS
            if (parts.size != 3) {
                require(parts.size == 5) { "Invalid JWT" }
                val tokenJWE = JWEObject.parse(tokenJWS)
                val decrypter = ECDHDecrypter(privateKey)
                tokenJWE.decrypt(decrypter)
                tokenJWS = tokenJWE.payload.toString()
                parts = tokenJWS.split(".", limit = 6)
            }

            // Header and payload are decoded before verification, but the payload is returned only
            // after the signature passes.
            val header = String(Base64URL.from(parts[0]).decode())
            val payload = String(Base64URL.from(parts[1]).decode())

            val headerJson = JSONObject(header)
            val kid = headerJson.getString("kid")
            val type = headerJson.getString("typ")
            // kid must equal KID_SHOEBOX_EC_2025 and typ must be "JWS".
            if (kid != KID_SHOEBOX_EC_2025) throw IllegalArgumentException("Bad KID: $kid")
            if (type != "JWS") throw IllegalArgumentException("Invalid token type: $type")

            val publicKey = appConfig?.qrshoeboxPublic ?: throw IllegalStateException("Public key not found")
            // The decrypted JWS is re-split so JWSObject can be rebuilt from its three Base64URL
            // parts for verification.
            val sj = JOSEObject.split(tokenJWS)
            if (sj.size != 3) throw ParseException("Unexpected number of Base64URL parts, must be three", 0)
            val jwsObject = JWSObject(sj[0], sj[1], sj[2])
            val verifier = ECDSAVerifier(publicKey)
            if (!jwsObject.verify(verifier)) throw IllegalArgumentException("Invalid signature")

            return JSONObject(payload).toMap()
        } catch (e: Exception) {
            // The stack trace is printed and control falls through to return null.
            e.printStackTrace()
        }
    return null // Return null if anything fails
}
