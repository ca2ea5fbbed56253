package com.beldatec.dniwallet

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

fun JSON_parse(jsonString: String): Map<String, Any?> {
    val gson = Gson()
    val type: Type = object : TypeToken<Map<String, Any?>>() {}.type
    return gson.fromJson(jsonString, type)
}


fun did2url( url:String ):String {
    if( url.contains(":") ) {
        return "https://app.example/project/" + url.replace(":", "/") + ".html"
    } else {
        return url
    }
}



suspend fun loadDWProject(url:String): DWProject?
{
    // The ".html" suffix is stripped before fetching, so a URL built by did2url is loaded without
    // its extension.
    val txt = loadUrl( url.replace(".html", "") );

    // An empty response means the fetch gave nothing usable, so no project is built.
    if (txt == "") return null

    val HASH_data = JSON_parse( txt )

    val did= url2did(url)
    // Every field must be a JSON string or absent; a number or object in the response makes the
    // cast throw instead of defaulting.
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

    // Salt stays null when absent, unlike the other fields, which fall back to an empty string.
    val salt = HASH_data["salt"] as String?;

    val projobj= DWProject( op, organization, did, pukey, sign, pukey_sign, contentType, callback, callbackJS, pukey_id_list, callback_id_list, callback_delete, callback_pdf, callback_render, callback_redirect, method, scope, salt )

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
    projobj.payloadJson = HASH_data["payloadJson"] as String? ?: ""
    return projobj

}


fun removeEID(url: String): String {
    if (url.contains("-")) {
        // Only the part before the first hyphen is kept; "abc-1-2" gives "abc".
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
        if (v.isEmpty()) continue

        // The marker is always the last character, so an entry with no marker loses its final
        // letter of name; a one-character entry yields an empty name.
        val idString = v.dropLast(1)
        val tmpID = PrivacyId.getIDFromName(idString)
        // Unknown names go to the custom list whatever their marker, so a custom field is never
        // split into recommended, optional or required.
        if (tmpID == PrivacyId.UNKNOWN) {
            custom_dataFields.add(idString)
            continue
        }

        when (v.last()) {
            '!' -> recommended_dataFields.add(tmpID)
            '?' -> optional_dataFields.add(tmpID)
            '*' -> required_dataFields.add(tmpID)
            // Other markers are ignored
            else -> {
            }
        }
    }

    return PrivacyBlock(
        recommended_dataFields,
        optional_dataFields,
        selections,
        custom_dataFields,
        required_dataFields
    )
}




fun url2did( url:String ) = url.replace( "https://app.example/project/", "" ).replace( "/", ":" ).replace( ".html", "" )
