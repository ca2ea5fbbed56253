/*
 * Loads a project description as JSON and turns the scanned ID data in App.nfcModel into a signed,
 * optionally encrypted token for that project. loadDWProject fetches the text, parses it with Gson
 * and fills a DWProject. The buildPayloadJson* methods filter the ID fields through the project's
 * scope and store the result as JSON in payloadJson. The jws getter signs payloadJson, and jwe
 * wraps that signature for the project's public key. payloadJson must be built before jws or jwe
 * is read, because both sign whatever text it holds at that moment. The methods also read shared
 * state from App.dniWalletProjectExternal and appConfig.
 */
package com.beldatec.dniwallet

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEEncrypter
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.crypto.RSASSASigner
import java.lang.reflect.Type
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Every constructor property except salt is a non-null string. loadDWProject uses "" when the JSON
 * lacks a field, so code should test for emptiness rather than null.
 */
class DWProject(var op: String
                ,var organization: String
                ,var did: String
                ,var pukey: String
                ,var sign: String
                ,var pukey_sign: String
                ,var contentType: String
                ,var callback: String
                ,var callbackJS: String
                ,var pukey_id_list: String
                ,var callback_id_list: String
                ,var callback_delete: String
                ,var callback_pdf: String
                ,var callback_render: String
                ,var callback_redirect: String
                ,var method: String
                ,var scope: String
                ,var salt: String?
                )
{

	/**
	 * Holds the JSON text that jws signs. It starts with the loader's "payloadJson" field, and
	 * each successful buildPayloadJsonPrivacy call overwrites it.
	 */
	var payloadJson = ""

	var extra = ""

	/**
	 * Because this is false, an entry from dniwallet_api_extra can only replace a key the privacy
	 * items already contain; it never adds a new one.
	 */
	val usePlainTokenAllFields = false

	public var bkColor: String? = null
	public var navColor: String? = null
	public var navTextColor: String? = null
	public var watermark: String? = null

	// for add card
	public var cardTitle: String? = null
	public var cardFront: String? = null
	public var cardBack: String? = null
	public var cardAttrs: String? = null
	public var cardInside: String? = null
	public var cardInsideHeight: String? = null
	/**
	 * Used as the payload "eid" only when App.dniWalletProjectExternal has no eid of its own.
	 */
	var card_eid: String? = null
	public var cardScope: String = "";

	public var timeout: String? = null
	public var timeoutOK: String? = null
	public var timeoutErr: String? = null
	public var hideCancel: String? = null
	public var expirationDate: String? = null
	public var dniwallet_api_extra: String? = null

	/**
	 * Filters the ID data with the first block of privacyRequest, built from scope, and adds no
	 * sex suffix. If no ID has been scanned it returns at once and payloadJson keeps its old
	 * value.
	 */
	fun buildPayloadJsonBackend(result: OcspResult? = null, extraItems: Map<String, String> = mapOf<String, String>()) {
		val nfcModel = App.nfcModel ?: return
		val privacy = nfcModelWithPrivacy(nfcModel, extraItems, salt)
		buildPayloadJsonPrivacy(result, privacy, false)
	}

	/**
	 * Card variant: it filters with the block built from cardScope and also writes "sexSuffix"
	 * into the payload.
	 */
	fun buildPayloadJsonCard(result: OcspResult? = null, extraItems: Map<String, String> = mapOf<String, String>()) {
		val nfcModel = App.nfcModel ?: return
		val privacy = nfcModelWithCardPrivacy(nfcModel, extraItems, salt)
		buildPayloadJsonPrivacy(result, privacy, true)
	}

	// result - result of OCSP validation. null if not used
	// privacy - privacy items for payload
	fun buildPayloadJsonPrivacy(result: OcspResult? = null, privacy: NFCModelWithPrivacy, add_sex: Boolean) {
		// This second null check repeats the callers' check, because this method is also public
		// and can be called directly.
		val nfcModel = App.nfcModel ?: return

		val iso8601timeStamp = App.dniWalletProjectExternal?.timeStamp ?: ""
		val country = App.dniWalletProjectExternal?.cid ?: ""
		val project_id = App.dniWalletProjectExternal?.pid ?: ""

		if (iso8601timeStamp.isNotEmpty()) {
			privacy.items.put("timeStamp", iso8601timeStamp)
		}

		if (App.dniWalletProjectExternal?.date != null) {
			privacy.items.put("expiration", epochPlusSwift().toString())
		}

		// did is written as "cid:pid" only when both parts are non-empty. For example, cid "es"
		// and pid "42" give "es:42".
		if (country.isNotEmpty() && project_id.isNotEmpty()) {
			privacy.items.put("did", country + ":" + project_id)
		}

		// The external project's eid wins over card_eid. When neither exists, no "eid" key is
		// added.
		val extpid = App.dniWalletProjectExternal?.eid
		if (extpid != null) {
			privacy.items.put("eid", extpid)
		} else {
			card_eid?.let {
				privacy.items.put("eid", it)
			}
		}


		if (result != null) {
			privacy.addOcspResult(result)
		}

		if (add_sex) { // extra gender suffix
			privacy.items.put("sexSuffix", nfcModel.dniSexSuffix)
		}

		// string values from dniwallet_api_extra override the payload items
		dniwallet_api_extra?.apply {
			val json: JSONObject? = try {
				JSONObject(dniwallet_api_extra)
			} catch (e: Exception) {
				null
			}
			json?.apply {
				keys().forEach { key ->
					val value = get(key)
					// Only string values count. For extra {"name":"X","foo":"Y","age":5}, "name"
					// is replaced if it is already an item, "foo" is skipped because it is not an
					// item, and "age" is skipped because its value is a number.
					if (value is String && (usePlainTokenAllFields || privacy.items.containsKey(
							key
						))
					) {
						privacy.items[key] = value
					}
				}
			}
		}

		val itemJson = JSONObject()
		privacy.items.forEach { entry ->
			val key = entry.key
			val value = entry.value
			try {
				// A null value is written as JSON null, so the key stays in the output. A
				// JSONException on one entry is printed and only that entry is dropped.
				if (value == null) {
					itemJson.put(key, JSONObject.NULL)
				} else {
					itemJson.put(key, value)
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}
		payloadJson = itemJson.toString()
	}

	/**
	 * The caller's fields map is changed in place: organization and creationDate, in epoch
	 * seconds, are added to it. The same map object is then nested under "fields". An "eid" inside
	 * fields overrides the eid argument. Card properties go into the result only when they are
	 * non-null, and the loader sets them to "" when absent, so loaded projects always include
	 * them.
	 */
	fun cardHtmlInfoDictionary(cardOp: String? = null, fields: MutableMap<String, Any>, eid: String?): Map<String, Any> {

		fields["organization"] = organization
		fields["creationDate"] =
			(System.currentTimeMillis() / 1000).toString()

		// dictionary includes fields + nfcts,show,ocrSign,eid,cardOp,cardTitle,cardFront,cardBack,cardInside,
		val dict = mutableMapOf<String, Any>(
			"nfcts" to did,
			"show" to 1,
			"ocrSign" to "",
			"cardScope" to cardScope,
			"callback" to callback,
			"callbackJS" to callbackJS,
			"fields" to fields
		)

		if (eid != null) dict["eid"] = eid
		fields["eid"]?.let { dict["eid"] = it }
		cardOp?.let { dict["cardOp"] = it }
		cardTitle?.let { dict["cardTitle"] = it }
		cardFront?.let { dict["cardFront"] = it }

		cardBack?.let { dict["cardBack"] = it }

		cardInside?.let { dict["cardInside"] = it }
		cardInsideHeight?.let { dict["cardInsideHeight"] = it }

		cardAttrs?.let { dict["cardAttrs"] = it }
		return dict
	}

	/**
	 * True when scope starts with the "photocopy_bw!" entry.
	 */
	val bw: Boolean
		get() {
			return scope.startsWith("photocopy_bw!")
		}

	// n-th ':'-separated part of did, or "" if there is none
	fun didPart(n: Int): String {
		// For did "es:42", part 0 is "es", part 1 is "42" and part 2 is "". An empty did gives ""
		// for every part.
		val list = did.split(":")
		if (list.size > n) {
			return list[n]
		} else {
			return ""
		}
	}
	val cid: String
		get() = didPart(0)

	val pid: String
		get() = didPart(1)

	val jwe: String
		get() = jweWithPuKey(pukey)

	val jws: String
		get() {
			// Throws IllegalStateException when appConfig or its private key is missing. kid, typ,
			// iss and exp are added as custom header parameters, and the algorithm comes from the
			// sign field.
			val config = appConfig ?: throw IllegalStateException("Private key not found")
			val prkey: PrivateKey = config.prkey ?: throw IllegalStateException("Private key not found")
			val kid = config.kid

			val alg = signingAlgorithm()
			val header = mapOf(
				"kid" to kid,
				"typ" to "JWS",
				"iss" to "https://wallet-service.example/",
				"exp" to (epochPlusSwift().toString())
			)

			val headerBuilder = JWSHeader.Builder(alg)
			headerBuilder.customParams(header)
			val payload = Payload(payloadJson)
			val signer: JWSSigner = RSASSASigner(prkey, setOf())
			val jwsObj = JWSObject(headerBuilder.build(), payload)
			jwsObj.sign(signer)
			return jwsObj.serialize()
		}

	fun jweWithPuKey(pukey: String): String {
		// With an empty pukey the plain JWS is returned unencrypted. Otherwise the JWS becomes the
		// payload of an RSA-OAEP-256 / A256GCM JWE. The jws getter runs outside the try block, so
		// its exceptions still propagate.
		if (pukey.isNotEmpty()) {
			val config = appConfig ?: throw IllegalStateException("Private key not found")
			val kid = config.kid

			val alg = JWEAlgorithm.RSA_OAEP_256
			val enc = EncryptionMethod.A256GCM
			val headerBuilder = JWEHeader.Builder(alg, enc)
			headerBuilder.keyID(kid)
			headerBuilder.type(JOSEObjectType("JWE"))
			headerBuilder.issuer("https://wallet-service.example/")
			headerBuilder.customParam("exp", epochPlusSwift())

			val header: JWEHeader = headerBuilder.build()
			val payload = Payload(jws)
			try {
				// pukey must be Base64 of an X.509 SubjectPublicKeyInfo RSA key. Any decode, cast
				// or encryption failure is printed and the method returns "".
				val publicBytes = Base64.decode(pukey, Base64.DEFAULT)
				val keySpec = X509EncodedKeySpec(publicBytes)
				val keyFactory = KeyFactory.getInstance("RSA")
				val publicKey = keyFactory.generatePublic(keySpec)
				val encrypter: JWEEncrypter = RSAEncrypter(publicKey as RSAPublicKey)
				val jweObject = JWEObject(
					header,
					payload
				)
				jweObject.encrypt(encrypter)
				val jwe: String = jweObject.serialize()!!
				return jwe
			} catch(e: Exception) {
				e.printStackTrace()
				return ""
			}
		}
		else return jws
	}

	/**
	 * Built from the did parts, so a did without a colon leaves pid empty.
	 */
	val url: String
		get() = "https://wallet-service.example/project/$cid/$pid"

	/**
	 * Uses the second block of privacyRequest, the one built from cardScope.
	 */
	fun nfcModelWithCardPrivacy(nfcModel: NFCModel, extraItems: Map<String, String> = mapOf<String, String>(), salt: String? = null): NFCModelWithPrivacy {
		return NFCModelWithPrivacy(nfcModel, privacyRequest.second.getMandatory_old(), extraItems, salt)
	}

	fun nfcModelWithPrivacy(nfcModel: NFCModel, extraItems: Map<String, String> = mapOf<String, String>(), salt: String? = null): NFCModelWithPrivacy {
		return NFCModelWithPrivacy(nfcModel, privacyRequest.first.getMandatory_old(), extraItems, salt)
	}

	val scopeNeedOCSP: Boolean
		get() {
			return scope.startsWith("ocsp_")
		}

	/**
	 * Recomputed on every access, so both scopes are parsed again each time this property is read.
	 */
	val privacyRequest: Pair<PrivacyBlock, PrivacyBlock>
		get() {
			val r0 = scope2PrivacyBlock(scope)
			val r1 = scope2PrivacyBlock(cardScope)
			return Pair(r0, r1)
		}

	val isOpAddingCard: Boolean
		get() {
			return op == "webapp_card" || op == "organization_card" || op == "sample_card"
		}

	/**
	 * Returns null only when names is null. Names are split on commas and trimmed, so "a, b"
	 * selects keys "a" and "b", with values of any type. If dniwallet_api_extra is missing or not
	 * valid JSON, the result is "{}".
	 */
	fun getExtraFields(names: String?): String? {
		names ?: return null
		val nameList: Set<String> = names.split(",").map { it.trim() }.toSet()
		val json: MutableMap<String, Any?> = mutableMapOf()

		dniwallet_api_extra?.apply {
			val jsonDict: JSONObject? = try {
				JSONObject(dniwallet_api_extra)
			} catch (e: Exception) {
				null
			}
			jsonDict?.apply {
				keys().forEach { key ->
					if (nameList.contains(key)) {
						json[key] = get(key)
					}
				}
			}

		}
		return try {
			JSONObject(json).toString()
		} catch (e: Exception) {
			null
		}
	}

	fun signingAlgorithm(): JWSAlgorithm? {
		// The name must match exactly, including case. Any other string yields null.
		return when (sign) {
			"HS256" -> JWSAlgorithm.HS256
			"HS384" -> JWSAlgorithm.HS384
			"HS512" -> JWSAlgorithm.HS512
			"PS256" -> JWSAlgorithm.PS256
			"PS384" -> JWSAlgorithm.PS384
			"PS512" -> JWSAlgorithm.PS512
			"RS256" -> JWSAlgorithm.RS256
			"RS384" -> JWSAlgorithm.RS384
			"RS512" -> JWSAlgorithm.RS512
			else -> null  // not supported
		}
	}

	/**
	 * An empty, missing or non-numeric timeout falls back to the default. "5000" gives 5000, while
	 * "" or "abc" gives 3000.
	 */
	fun timeout(defaultValue: Long = 3000): Long {
		var v: Long? = null
		timeout?.apply {
			v = this.toLongOrNull()
		}
		if (v != null) return v as Long
		return defaultValue
	}

}

/**
 * Gson reads JSON numbers into a Map<String, Any?> as Double. Because of that, the loader's "as
 * String?" casts throw on numeric fields, so every field the loader reads must be a JSON string or
 * absent.
 */
fun JSON_parse(jsonString: String): Map<String, Any?> {
    val gson = Gson()
    val type: Type = object : TypeToken<Map<String, Any?>>() {}.type
    return gson.fromJson(jsonString, type)
}


fun did2url( url:String ):String {
    // For did "es:42", the colons become slashes and ".html" is appended under the project path.
    // Input without a colon is returned unchanged.
    if( url.contains(":") ) {
        return "https://app.example/project/" + url.replace(":", "/") + ".html"
    } else {
        return url
    }
}



suspend fun loadDWProject(url:String): DWProject?
{
    // The page suffix is dropped before fetching. An empty response ends the load with null.
    val txt = loadUrl( url.replace(".html", "") );

    if (txt == "") return null

    val HASH_data = JSON_parse( txt )

    // The did comes from the URL rather than from the JSON, using url2did, which reverses did2url.
    val did= url2did(url)
    val op= HASH_data["op"] as String? ?: ""
    val organization= HASH_data["organization"] as String? ?: ""
    val pukey= HASH_data["pukey"] as String? ?: ""
    val sign= HASH_data["sign"] as String? ?: ""
    val pukey_sign= HASH_data["pukey_sign"] as String? ?: ""
    val contentType= HASH_data["contentType"] as String? ?: ""
    val callback= HASH_data["callback"] as String? ?: ""
    val callbackJS= HASH_data["callbackJS"] as String? ?: ""
    val pukey_id_list= HASH_data["pukey_id_list"] as String? ?: ""
    val callback_id_list= HASH_data["callback_id_list"] as String? ?: ""
    val callback_delete= HASH_data["callback_delete"] as String? ?: ""
    val callback_pdf= HASH_data["callback_pdf"] as String? ?: ""
    val callback_render= HASH_data["callback_render"] as String? ?: ""
    val callback_redirect= HASH_data["callback_redirect"] as String? ?: ""
    val method= HASH_data["method"] as String? ?: ""
    val scope= HASH_data["scope"] as String? ?: ""

    // salt alone stays null when absent. Every other constructor field defaults to "".
    val salt = HASH_data["salt"] as String?;

    val projobj= DWProject( op, organization, did, pukey, sign, pukey_sign, contentType, callback, callbackJS, pukey_id_list, callback_id_list, callback_delete, callback_pdf, callback_render, callback_redirect, method, scope, salt )

    // Absent card fields become "" rather than null. The three colour fields get fixed defaults
    // instead.
    projobj.cardTitle = HASH_data["cardTitle"] as String? ?: ""
    projobj.cardScope = HASH_data["cardScope"] as String? ?: ""
    projobj.cardFront = HASH_data["cardFront"] as String? ?: ""
    projobj.cardBack = HASH_data["cardBack"] as String? ?: ""
    projobj.cardInside = HASH_data["cardInside"] as String? ?: ""
    projobj.cardInsideHeight = HASH_data["cardInsideHeight"] as String? ?: ""
    projobj.cardAttrs = HASH_data["cardAttrs"] as String? ?: ""
    projobj.extra = HASH_data["extra"] as String? ?: ""
    projobj.hideCancel = HASH_data["hideCancel"] as String? ?: ""
    projobj.bkColor = HASH_data["bkColor"] as String? ?: "#ffeec0"
    projobj.navTextColor = HASH_data["navTextColor"] as String? ?: "#000000"; // navbar text color
    projobj.navColor = HASH_data["navColor"] as String? ?: "#0000FF"; // navbar background color
    projobj.watermark = HASH_data["watermark"] as String? ?: ""
    projobj.timeout = HASH_data["timeout"] as String? ?: ""
    projobj.timeoutOK = HASH_data["timeoutOK"] as String? ?: ""
    projobj.timeoutErr = HASH_data["timeoutErr"] as String? ?: ""
    projobj.expirationDate = HASH_data["expirationDate"] as String? ?: ""
    projobj.card_eid = HASH_data["card_eid"] as String? ?: ""
    // Seeds payloadJson with the document's value, so jws can sign it even before any
    // buildPayloadJson* call.
    projobj.payloadJson = HASH_data["payloadJson"] as String? ?: ""
    return projobj

}


/**
 * Returns the text before the first '-'. For example, "es:42-7" gives "es:42", and a URL starting
 * with '-' gives "".
 */
fun removeEID(url: String): String {
    if (url.contains("-")) {
        return url.split("-").firstOrNull() ?: url
    }
    return url
}


// This function converts a scope string to a PrivacyBlock.
// Each entry ends with a marker: '!' recommended, '?' optional, '*' required.
fun scope2PrivacyBlock(scope: String, selections: List<PrivacyId> = emptyList()): PrivacyBlock {
    val scopes = scope.split(",")
    val recommended_dataFields = mutableListOf<PrivacyId>()
    val optional_dataFields = mutableListOf<PrivacyId>()
    val custom_dataFields = mutableListOf<String>()
    val required_dataFields = mutableListOf<PrivacyId>()

    for (v in scopes) {
        // Empty entries, such as the one after a trailing comma, are skipped. Entries are not
        // trimmed, so a space after a comma becomes part of the name.
        if (v.isEmpty()) continue

        // The last character is taken as the marker. "name!" gives id "name", recommended. Any
        // name PrivacyId does not recognise goes to custom_dataFields, whatever its marker.
        val idString = v.dropLast(1)
        val privacyId = PrivacyId.getIDFromName(idString)
        if (privacyId == PrivacyId.UNKNOWN) {
            custom_dataFields.add(idString)
            continue
        }

        when (v.last()) {
            '!' -> recommended_dataFields.add(privacyId)
            '?' -> optional_dataFields.add(privacyId)
            '*' -> required_dataFields.add(privacyId)
            // Other markers are ignored
            else -> {
            }
        }
    }

    // selections is passed through untouched. Known ids with an unrecognised marker appear in no
    // list.
    return PrivacyBlock(
        recommended_dataFields,
        optional_dataFields,
        selections,
        custom_dataFields,
        required_dataFields
    )
}




/**
 * Reverses did2url by removing the project prefix, turning slashes into colons and dropping
 * ".html". The project page for es/42 becomes "es:42".
 */
fun url2did( url:String ) = url.replace( "https://app.example/project/", "" ).replace( "/", ":" ).replace( ".html", "" )
