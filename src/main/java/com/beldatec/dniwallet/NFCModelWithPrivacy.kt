/*
 * Collects the values a holder chose to share from an NFCModel into a string map keyed by each
 * PrivacyId's getName(). It can then render that map as CSV, JSON, a template filled from ${name}
 * placeholders, or the hex of such a template. The secondary constructor fills items from the
 * requested fields. addOcspResult later adds OCSP-derived entries for the same field list. All
 * output methods read items in the map's own iteration order.
 */
package com.beldatec.dniwallet

import org.json.JSONObject
import java.security.MessageDigest

@Suppress("unused")
data class NFCModelWithPrivacy(var items: MutableMap<String, String> = mutableMapOf(), var fields: List<PrivacyId>) {

	constructor(
			nfcModel: NFCModel,
			fields: List<PrivacyId>,
			extraItems: Map<String, String> = mapOf(),
			salt: String? = null)
			: this(items = mutableMapOf(), fields = fields) {

		// Extra items are copied first, so a requested field with the same name overwrites them.
		this.items = extraItems.toMutableMap()

		for (field in fields) {
			val fieldStr = when (field) {
				PrivacyId.DNI_NUM -> "${nfcModel.nfcType}:${nfcModel.dniNumber}"
				PrivacyId.NAME -> nfcModel.dniNombre
				PrivacyId.APEL1 -> nfcModel.dniApellido1
				PrivacyId.APEL2 -> nfcModel.dniApellido2
				PrivacyId.SURNAME1 -> nfcModel.dniApellido1
				PrivacyId.SURNAME2 -> nfcModel.dniApellido2
				PrivacyId.SURNAMES -> nfcModel.dniApellidos
				PrivacyId.FULLNAME -> nfcModel.dniFullName
				PrivacyId.SEX -> nfcModel.dniGender
				PrivacyId.NATION -> nfcModel.dniNationality
				// When age is unknown these checks give null, so the entry is left out rather than
				// written as false.
				PrivacyId.OVER14 -> nfcModel.age?.let { it >= 14 }
				PrivacyId.OVER15 -> nfcModel.age?.let { it >= 15 }
				PrivacyId.OVER16 -> nfcModel.age?.let { it >= 16 }
				PrivacyId.OVER18 -> nfcModel.age?.let { it >= 18 }
				PrivacyId.OVER21 -> nfcModel.age?.let { it >= 21 }
				PrivacyId.OVER25 -> nfcModel.age?.let { it >= 25 }
				PrivacyId.OVER60 -> nfcModel.age?.let { it >= 60 }
				PrivacyId.OVER65 -> nfcModel.age?.let { it >= 65 }
				PrivacyId.OVER68 -> nfcModel.age?.let { it >= 68 }
				PrivacyId.AGE -> nfcModel.age
				// The token is the lowercase hex of SHA-256 over the salt (nothing when null),
				// then documentPrefix, a colon and dniNumber. The same salt and document always
				// give the same token.
				PrivacyId.TOKEN_ID ->
					MessageDigest.getInstance("SHA-256")
						.digest("${salt ?: ""}${nfcModel.documentPrefix}:${nfcModel.dniNumber}".toByteArray())
						.binToHexRep()

				PrivacyId.BIRTH -> nfcModel.dniBirthDate(" ")
				PrivacyId.DOCNUM -> nfcModel.documentNumber
				PrivacyId.CAN -> nfcModel.CAN
				// An empty photo string counts as missing.
				PrivacyId.PHOTO -> nfcModel.fb64?.let { if (it.isNotEmpty()) it else null }
				PrivacyId.FATHER -> nfcModel.dniFather
				PrivacyId.MOTHER -> nfcModel.dniMother

				else -> null
			}
			// Null values are skipped, and the rest pass through toString. Booleans become "true"
			// or "false", and age becomes its decimal digits.
			if (fieldStr != null)
				this.items[field.getName()] = fieldStr.toString()
		}
	}

	fun addOcspResult(ocspResult: OcspResult) {
		for (field in fields) {
			val fieldStr = when (field) {
				PrivacyId.OCSP_NIC_EXP -> ocspResult.result == OcspDataResult.ExpiratedModel
				PrivacyId.OCSP_DPG -> ocspResult.result == OcspDataResult.ExpiratedModel
				PrivacyId.OCSP_NOT_TAMPERED -> ocspResult.result != OcspDataResult.TamperedModel
				PrivacyId.OCSP_CERT_EXPIRATED -> ocspResult.result == OcspDataResult.ExpiratedModel

				// Stored as the map's toString, for example {result=2, data=…, error=…}. The data
				// and error keys appear only when present.
				PrivacyId.OCSP_FNMT ->
					mutableMapOf<String, Any>(
						"result" to ocspResult.result.value
					).apply {
						ocspResult.data?.let { this.put("data", it.binToHexRep()) }
						ocspResult.error?.localizedMessage?.let { this.put("error", it) }
					}

				PrivacyId.OCSP_LIVE -> ocspResult.result == OcspDataResult.ExpiratedModel

				else -> null
			}
			if (fieldStr != null)
				items.put(field.getName(), fieldStr.toString())
		}
	}

	/**
	 * Writes values only, with no keys, each wrapped in single quotes.
	 */
	fun itemsAsCSV(separator: String = ","): String {
		return itemsAsString(separator, "'")
	}
	val itemsAsJson: String
		get() = JSONObject(items).toString()
	fun itemsAsFmt(fmtString: String): String {
		var res = fmtString
		for ((name, value) in items)
			// Each ${name} placeholder is replaced, and unmatched placeholders stay as written.
			// For example, with items k→v, "id=${k}" becomes "id=v".
			res = res.replace("\${$name}", value)
		return res
	}
	/**
	 * Each byte of the filled template, encoded with the platform default charset, becomes two
	 * lowercase hex digits. For example, "A" becomes "41".
	 */
	fun itemsAsHex(fmtString: String): String {
		return itemsAsFmt(fmtString).toByteArray()
			.joinToString("") { "%02x".format(it) }
	}
	fun itemsAsString(separator: String = ",", comillas: String = ""): String {
		return items.values.joinToString(separator) {
			// An empty quote string joins the values unchanged.
			if (comillas == "") it
			else "$comillas${it}$comillas"
		}
	}
}
