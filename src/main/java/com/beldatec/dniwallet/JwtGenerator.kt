package com.beldatec.dniwallet

import com.nimbusds.jose.Payload
import com.nimbusds.jose.PlainObject
import org.json.JSONArray
import org.json.JSONObject

/** The wallet pass ("generic" card) of the document shown, as the wallet link carries it. */
val DNIGenericType2PassJson: String
    get() {
        // With no model read yet the pass is still built: the title falls back to UNKNOWN and
        // every other field to an empty string.
        val model = App.nfcModel
        val attributes = JSONObject()
            .put("title", (model?.nfcType ?: com.beldatec.dni.NFCTypeEnum.UNKNOWN).titleShort)
            .put("mainText", model?.dniFullName ?: "")
            .put("subtitle", model?.documentNumber ?: "")
        val data = JSONObject().put("refId", model?.getPassIdWFN() ?: "").put("createdAt", getEpochSwift())
            .put("language", App.lang()).put("attributes", attributes)
        // The card's "data" is an array that always holds exactly one entry, the shown document.
        return JSONObject().put("card", JSONObject().put("type", "generic").put("data", JSONArray().put(data))).toString()
    }

object JwtGenerator {
    /** The pass as the link's cdata: an unsecured JWT (no partner key in the configuration to sign it). */
    fun createCData(json: String): String = PlainObject(Payload(json)).serialize()
}
