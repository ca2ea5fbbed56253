/*
 * Builds the DNI Wallet client configuration from a JSON text and keeps it, with related
 * resources, in top-level globals. getStrings and getConfig read byte entries from appLogo, parse
 * them into appStrings and appConfig, and remove each consumed entry, so appLogo must be filled
 * before they run. DWConfig.fromJson copies each JSON key onto a field. It builds mutual-TLS
 * contexts from base64 PKCS12 stores plus a PEM root, and parses base64 keys through pemToKey. A
 * failed key or TLS store only leaves its field null, but any other exception inside fromJson
 * makes it return no configuration.
 */
package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Instancia de la configuración. Contiene todos los parámetros operativos del cliente de conexión con
 * DNI Wallet. Entre ellos la credencial del cliente.
 */
class DWConfig {
    /** identificador de la credencial de cliente */
    var kid: String = KID_DNIWALLET_2022

    /** identificador de la clave QR de cliente */
    var qrshoeboxKID: String = KID_SHOEBOX_EC_2025
    /** identificador de la clave de cifrado para el interapp */
    var interAppKID: String? = KID_INTERAPP_EC_2025

    /** clave privada RSA de cliente asociada al KID */
    var prkey: PrivateKey? = null

    /** clave privada EC para QR de cliente asociada al KID */
    var qrshoebox: ECPrivateKey? = null
    /** clave pública EC para QR de cliente asociada al KID */
    var qrshoeboxPublic: ECPublicKey? = null

     /** clave privada para intercambio de información con aplicación intermedia */
     var interAppPR: ECPrivateKey? = null
     /** clave pública para intercambio de información con aplicación intermedia */
     var interAppPublic: ECPublicKey? = null

    /** string que identifica al cliente, por ejemplo este: "Access - AppUA - Platform - SDKUA" */
    var ua: String? = null
    /** contexto SSL de iweb */
    var iweb: SSLContext? = null

    /** fábricas de sockets SSL con la credencial de cliente */
    var mTLS: SSLSocketFactory? = null
    /**
     * Socket factory built in fromJson from the p12_ios14 store, sharing the password and root
     * certificate names with mTLS.
     */
    var mTLS_legacy: SSLSocketFactory? = null

    /**  variante de mostrar la habilitación DNIe */
    var dniqr: Boolean = true

    /**
     * Decoded by fromJson from the base64 footer entry; stays null when BitmapFactory cannot
     * decode the bytes.
     */
    var footer: Bitmap? = null
    var dnipem: String? = null
    /**
     * Built from a JSON array of CertCA entries parsed with Gson.
     */
    var infoCA: InfoCA? = null
    /**
     * The claveNPEM and claveIP texts are stored exactly as read, without parsing them into keys
     * here.
     */
    var clave0PEM: String? = null
    var clave1PEM: String? = null
    var clave2PEM: String? = null
    var claveIP: String? = null
    /** mapa que define el nombre completo del país por identificador de 3 letras */
    var mrtdCountries: Map<String, String> = mapOf()
    /** js para el acceso a salud Madrid */
    var jsAccesoSaludMadrid: String? = null

    /**
     * Factory helpers; fromJson is the only public entry and relies on the private helpers below.
     */
    companion object {

        /**
         * Builds a TLS context from three JSON keys named in s, joined by "+": a base64 PKCS12
         * store, its password, and a PEM root certificate used as the only trust anchor. For
         * "p12+pass+dwRootCA" it reads json["p12"], json["pass"] and json["dwRootCA"]. It returns
         * null when any key is missing or empty, or when anything throws.
         */
        private fun getSSLContext(json: JSONObject, s: String): SSLContext? {
            try {
                // lista de elementos certData+certPass+certRoot
                val values = s.split("+")

                // leer todos
                val v = arrayListOf<String>( )
                for (m: String in values) {
                    // A missing or empty entry stops the build at once, so a partly configured
                    // store yields no context.
                    val n: String = optString(json, m) ?: return null
                    v.add( n)
                }

                // This index is read before the size check, so a name list with fewer than two
                // parts fails here; the catch turns that into null.
                val certPass = v[1].toCharArray()
                val keyStoreProvider = "PKCS12"

                // tiene que haber tres
                if (v.size == 3) {
                    // ok
                } else {
                    throw IllegalArgumentException("${s} is bad")
                }

                // obtener el keyManager
                val keyStore = loadKeyStoreFromBytes(Base64.decode(v[0], Base64.DEFAULT), certPass, keyStoreProvider)
                // The same password unlocks both the PKCS12 file and the private key entries
                // inside it.
                val keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                keyManagerFactory.init(keyStore, certPass)

                // obtener el trustManager
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                val ks = KeyStore.getInstance(KeyStore.getDefaultType())
                // Loading with null creates an empty in-memory store; setCertificateEntry would
                // throw on an unloaded store.
                ks.load(null, null)
                // The root certificate is read as PEM text bytes, unlike the PKCS12 store, which
                // is base64-decoded first.
                val inputStream = ByteArrayInputStream(v[2].toByteArray())
                val crt = inputStream.use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
                ks.setCertificateEntry("root", crt)
                tmf.init(ks)

                val sc = SSLContext.getInstance("TLS")
                // A null SecureRandom lets the TLS provider use its default source.
                sc.init(keyManagerFactory.getKeyManagers(), tmf.trustManagers, null)

                return sc
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Treats a missing key and an explicit empty string the same, returning null for both so
         * callers can use ?.let.
         */
        private fun optString( json:JSONObject, key: String): String? {
            var a: String? = json.optString(key, "")
            if (a == "")  a = null
            return a
        }

        /** función que genera una instancia de DWConfig a partir del json de configuración */
        fun fromJson(jsonString: String): DWConfig? {

            // Registers the provider before any key parsing below needs it.
            initializeSecurityProvider()
            try {
                // Sets a process-wide system property on every call, not just for this
                // configuration.
                System.setProperty(
                    "javax.net.debug",
                    "ssl,handshake"
                );

                // Malformed JSON throws here and the catch makes fromJson return null.
                val json = JSONObject(jsonString);

                // create instance
                val config = DWConfig()

                // user agent
                config.ua = optString(json, "ua");

                // private key
                optString( json,  "prkey")?.let {
                    // pemToKey swallows its errors, so a bad key leaves prkey null without failing
                    // the whole configuration.
                    config.prkey = rsaPrKeyToKey(it)
                };

                // kid
                config.kid = json.optString("kid", KID_DNIWALLET_2022);

                // https
                getSSLContext(json, "p12+pass+dwRootCA")?.let {
                    // Each TLS context is optional; when getSSLContext returns null the field
                    // keeps its null default.
                    config.mTLS = it.getSocketFactory()
                }

                // https legacy
                getSSLContext(json, "p12_ios14+pass+dwRootCA")?.let {
                    config.mTLS_legacy = it.getSocketFactory()
                }

                // iweb
                getSSLContext(json, "iweb12+iwebp+dwRootCA")?.let {
                    // iweb keeps the whole SSLContext, while mTLS and mTLS_legacy keep only its
                    // socket factory.
                    config.iweb = it
                }

                // dni qr habilitation style
                config.dniqr = json.optBoolean("dniqr", true)

                // footer
                optString( json,  "footer")?.let {
                    // Invalid base64 throws and discards the whole configuration, whereas
                    // undecodable image bytes only leave footer null.
                    val decodedString: ByteArray = Base64.decode(it, Base64.DEFAULT)
                    config.footer = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                };

                // dnipem
                optString( json,  "dnipem")?.let {
                    config.dnipem = it
                }
                // infoCA
                optString(json, "infoCA")?.let {
                    // parsear el contenido
                    val gson = Gson()
                    // Gson errors here are not caught locally, so a malformed infoCA array makes
                    // fromJson return null.
                    val arr = gson.fromJson(it, Array<CertCA>::class.java)
                    val list = arr.toList()
                    config.infoCA = InfoCA(list)
                }

                // Stored with the helper, so an empty string becomes null.
                config.clave0PEM = optString(json, "clave0PEM");
                config.clave1PEM = optString(json, "clave1PEM");
                config.clave2PEM = optString(json, "clave2PEM");
                config.claveIP = optString(json, "claveIP");

                // Writes the top-level accessKey and secretKey globals, not the config. asecret is
                // only read when akey is present, and globals that are not overwritten keep their
                // earlier values.
                optString( json, "akey")?.let {
                    accessKey = it
                    optString(json, "asecret")?.let {
                        secretKey = it
                    }
                }

                optString(json, "mrtdCountries")?.let { jsonString ->
                    val gson = Gson( )
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    // Expects a JSON object of string values, for example
                    // {"FRA":"France|Frankreich|France"}; anything else throws and discards the
                    // configuration.
                    val adapter: Map<String, String> = gson.fromJson(jsonString, type)

                    config.mrtdCountries = adapter
                }

                optString(json, "jsAccesoSaludMadrid")?.let {
                    config.jsAccesoSaludMadrid = it
                }

                // JSONObject.optString with a default keeps an explicit empty value, unlike the
                // optString helper, which maps it to null.
                config.qrshoeboxKID = json.optString("qrshoeboxKID", KID_SHOEBOX_EC_2025);
                optString(json,"qrshoebox")?.let{
                    config.qrshoebox = ecPrKeyToKey(it)
                    // The public key is derived from the same encoded text as the private key,
                    // through the public-key path of pemToKey.
                    config.qrshoeboxPublic = ecPuKeyToKey(it)
                }
                config.interAppKID = json.optString("interAppKID", KID_INTERAPP_EC_2025);
                optString(json,"interAppPR")?.let{
                    config.interAppPR = ecPrKeyToKey(it)
                    // Same private-plus-public derivation as qrshoebox, from the single interAppPR
                    // entry.
                    config.interAppPublic = ecPuKeyToKey(it)
                }

                return config
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure not caught inside the helpers yields null, and getConfig then stores
                // null in appConfig.
                return null
            }
        }
    }


    /**
     * Função que devove o nome longo de uma nacionalidade, em função do lang
     * @param[nationality] nacionalidad tipo ESP, FRA, etc
     * @param[lang] idioma para mostrar
     */
    fun getNationalityLong(nationality: String, lang: String): String {
        // Each map value is a "|"-separated list ordered like mrtdLangs. Example:
        // "Spain|Spanien|Espagne" with lang "fr" gives index 2, "Espagne"; with lang "es" the
        // index is 5, past the three entries, so the result is "".
        mrtdCountries.get(nationality)?.let {
            val deployed: List<String> = it.split("|")
            // A value without separators is returned for every language.
            if (deployed.size == 1) return deployed[0]
            val mrtdLangs: List<String>  = listOf(
                "en",
                "de",
                "fr",
                "it",
                "pt",
                "es",
                "ca",
                "gl",
                "eu",
                "nl",
                "ru",
                "pl",
                "ro"
            )
            for (i in  mrtdLangs.indices) {
                if (lang == mrtdLangs[i]) {
                    if (i < deployed.size) {

                        return deployed[i]
                    }
                }
            }
        }
        // Also returned for an unknown nationality code or an unlisted language.
        return ""
    }
}

val KID_INTERAPP_EC_2025: String = ""
val KID_SHOEBOX_EC_2025: String = ""

val KID_DNIWALLET_2022: String = ""

var WalletSelection: Boolean = false
var accessKey: String? = null
/**
 * Set by getConfig; null until it runs or when fromJson fails.
 */
var appConfig: DWConfig? = null
/**
 * Holds named resource byte arrays; getStrings and getConfig remove the "strings" and "config"
 * entries once parsed.
 */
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

/**
 * Decodes the first entry whose key contains imageName as a substring, in the map's iteration
 * order. It returns null when appLogo is null or no key matches.
 */
fun getAppImage(imageName: String): Bitmap? {
    appLogo?.forEach { (key, value) ->
        if (key.contains(imageName))
            return BitmapFactory.decodeByteArray(value, 0, value.size)
    }
    return null
}

/**
 * Reads the named entry as UTF-8 JSON and removes it after parsing, so a second call finds nothing
 * and leaves appConfig unchanged.
 */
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

/**
 * Parses the strings entry into a language-to-text map. getConfig then runs whenever appLogo is
 * non-null, even if no strings entry exists.
 */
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

/**
 * Adds BouncyCastle only when the lookup returns null; Security.addProvider appends it at the
 * lowest preference and ignores a provider whose name is already installed.
 */
fun initializeSecurityProvider() {
    val ecProvider = Security.getProvider("")
    if (ecProvider == null) {
        Security.addProvider(BouncyCastleProvider())
    }
}

/**
 * Builds the bytes passed to X509EncodedKeySpec on the EC public path by appending the first 65
 * decoded bytes to a prefix array. Input shorter than 65 bytes throws, and pemToKey returns null
 * for it.
 */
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
    // A null type throws here; fromJson passes "PKCS12" through getSSLContext.
    val keyStore = KeyStore.getInstance(type)
    val inputStream = ByteArrayInputStream(byteArray)
    keyStore.load(inputStream, keyStorePassword)
    inputStream.close()
    return keyStore
}

/**
 * Decodes base64 text, not PEM with header lines, and parses it as PKCS8 for private keys or X.509
 * for public keys. Any decoding, parsing or cast error returns null.
 */
fun pemToKey(pemString: String, isPrivateKey: Boolean, algorithm: String = "RSA"): Key? {
    try {
        val keyBytes: ByteArray = Base64.decode(pemString, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(algorithm)

        if (isPrivateKey) {
            // ecPrKeyToKey and ecPuKeyToKey pass the literal tested here, so their bytes are
            // reassembled first. The RSA helpers use the default and parse the decoded bytes
            // directly.
            return if (algorithm == "") {
                val newKeyInBytes = sect571r1(keyBytes)
                keyFactory.generatePrivate(PKCS8EncodedKeySpec(newKeyInBytes))
            } else
                keyFactory.generatePrivate(PKCS8EncodedKeySpec(keyBytes))
        } else {
            return if (algorithm == "") {
                val newKeyInBytes = keyBytesToDER(keyBytes)
                // A key that is not an ECPublicKey throws on this cast, and the catch turns that
                // into null.
                keyFactory.generatePublic(X509EncodedKeySpec(newKeyInBytes)) as ECPublicKey
            } else
                keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))
        }
    } catch (e: Exception) {
        return null
    }
}

/**
 * The safe cast also yields null if the parsed key is not a private key.
 */
fun rsaPrKeyToKey(prKeyString: String): PrivateKey? = pemToKey(prKeyString, true) as? PrivateKey

fun rsaPuKeyToKey(puKeyString: String): PublicKey? = pemToKey(puKeyString, false) as? PublicKey

/**
 * Assembles a header array, the last 32 input bytes, an array named oidComponent, then the first
 * 65 input bytes. For 100 decoded bytes it copies indices 68..99 and 0..64, so input under 65
 * bytes throws, which pemToKey catches.
 */
private fun sect571r1(bytes: ByteArray) : ByteArray {
    val xHeader: ByteArray = byteArrayOf()

    val xComponent: ByteArray = bytes.copyOfRange(bytes.size - 32, bytes.size)
    val oidComponent: ByteArray = byteArrayOf()
    return xHeader + xComponent + oidComponent + bytes.copyOfRange(0, 65)
}

/**
 * Converts recursively only through nested objects: arrays become ArrayLists whose elements stay
 * as org.json values, so objects inside arrays remain JSONObject.
 */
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
