package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONArray
import org.json.JSONObject

val KID_INTERAPP_EC_2025: String = ""
val KID_SHOEBOX_EC_2025: String = ""

val KID_DNIWALLET_2022: String = ""

var WalletSelection: Boolean = false
var accessKey: String? = null
var appConfig: DWConfig? = null
var appLogo: MutableMap<String, ByteArray>? = null
var appStrings: Map<String, Map<String, String>>? = null
var secretKey: String? = null
var withPrivacy: Boolean = false

fun ecPrKeyToKey(prKeyString: String): ECPrivateKey? =
    pemToKey(prKeyString, true, "") as? ECPrivateKey

fun ecPuKeyToKey(puKeyString: String): ECPublicKey? =
    pemToKey(puKeyString, false, "") as? ECPublicKey

private fun generateECKeyPair() {
    try {
        val keyGen = KeyPairGenerator.getInstance("", "AndroidOpenSSL")
        keyGen.initialize(ECGenParameterSpec(""))
        val keyPair = keyGen.generateKeyPair()

        val prKey: PrivateKey = keyPair.private
        val puKey: PublicKey = keyPair.public
        prKey.encoded

    } catch (e: Exception) {
        // Key generation failures are ignored
    }
}

fun getAppImage(imageName: String): Bitmap? {
    appLogo?.forEach { (key, value) ->
        if (key.contains(imageName))
            return BitmapFactory.decodeByteArray(value, 0, value.size)
    }
    return null
}

fun getConfig(key: String = "config") {
    appLogo?.let { logo ->
        logo[key]?.let { bytes ->
            val text = String(bytes, Charsets.UTF_8)
            appConfig = DWConfig.fromJson(text)
            if (appConfig?.infoCA == null && appConfig?.infoCA != null)
                appConfig?.infoCA = appConfig?.infoCA ?: null
            appLogo?.remove(key)
        }
    }
}

fun getStrings(key: String = "strings") {
    appLogo?.let { logo ->
        logo[key]?.let { bytes ->
            val text = String(bytes, Charsets.UTF_8)
            @Suppress("UNCHECKED_CAST")
            appStrings = JSONObject(text).toMap() as? MutableMap<String, Map<String, String>>
            appLogo?.remove(key)
        }
        getConfig()
    }
}

fun initializeSecurityProvider() {
    val ecProvider = Security.getProvider("")
    if (ecProvider == null) {
        Security.addProvider(BouncyCastleProvider())
    }
}

private fun keyBytesToDER(keyInBytes: ByteArray): ByteArray {
    var newKeyFromRawPK: ByteArray = byteArrayOf()
    var newPK: ByteArray = byteArrayOf()

    // Raw public key point (first 65 bytes)
    newPK += keyInBytes.copyOfRange(0, 65)

    newKeyFromRawPK += byteArrayOf()
    newKeyFromRawPK += newPK

    return newKeyFromRawPK
}

/**
 * It loads a keystore of bytes using the password and type given as parameters.
 */
fun loadKeyStoreFromBytes(
    byteArray: ByteArray?,
    keyStorePassword: CharArray,
    type: String?
): KeyStore {
    val keyStore = KeyStore.getInstance(type)
    val inputStream = ByteArrayInputStream(byteArray)
    keyStore.load(inputStream, keyStorePassword)
    inputStream.close()
    return keyStore
}

fun pemToKey(pemString: String, isPrivateKey: Boolean, algorithm: String = "RSA"): Key? {
    try {
        val keyBytes: ByteArray = Base64.decode(pemString, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(algorithm)

        if (isPrivateKey) {
            return if (algorithm == "") {
                val newKeyInBytes = sect571r1(keyBytes)
                keyFactory.generatePrivate(PKCS8EncodedKeySpec(newKeyInBytes))
            } else
                keyFactory.generatePrivate(PKCS8EncodedKeySpec(keyBytes))
        } else {
            return if (algorithm == "") {
                val newKeyInBytes = keyBytesToDER(keyBytes)
                keyFactory.generatePublic(X509EncodedKeySpec(newKeyInBytes)) as ECPublicKey
            } else
                keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))
        }
    } catch (e: Exception) {
        return null
    }
}

fun rsaPrKeyToKey(prKeyString: String): PrivateKey? = pemToKey(prKeyString, true) as? PrivateKey

fun rsaPuKeyToKey(puKeyString: String): PublicKey? = pemToKey(puKeyString, false) as? PublicKey

private fun sect571r1(bytes: ByteArray) : ByteArray {
    val xHeader: ByteArray = byteArrayOf()

    val xComponent: ByteArray = bytes.copyOfRange(bytes.size - 32, bytes.size)
    val oidComponent: ByteArray = byteArrayOf()
    return xHeader + xComponent + oidComponent + bytes.copyOfRange(0, 65)
}

fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith {
    when (val value = this[it]) {
        is JSONArray -> {
            val list = ArrayList<Any>()
            for (i in 0 until value.length()) {
                list.add(value[i])
            }
            list
        }
        is JSONObject -> value.toMap()
        else -> value
    }
}
