package com.beldatec.dniwallet

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** A login request as DynamoDB stores it: each attribute is a typed value such as {"S": "..."}. */
data class DNIWalletLoginItem(
    @SerializedName("orgid") val orgidValue: Map<String, String>? = null,
    @SerializedName("procid") val procidValue: Map<String, String>? = null,
    @SerializedName("eid") val eidValue: Map<String, String>? = null,
) {
    /**
     * Only string values under "S" are read; an attribute of any other type gives null.
     */
    val orgid: String? get() = orgidValue?.get("S")
    val procid: String? get() = procidValue?.get("S")
    val eid: String? get() = eidValue?.get("S")
}

/** The item of a GetItem answer, or null when the answer holds none or is not JSON. */
fun parseDNIWalletLoginItem(json: String): DNIWalletLoginItem? =
    try {
        // An empty answer makes fromJson return null, which also gives null here.
        Gson().fromJson(json, Response::class.java)?.item
    } catch (e: Exception) {
        null
    }
