/*
 * Wraps the login item that Gson reads from the JSON key "Item".
 */
package com.beldatec.dniwallet

import com.google.gson.annotations.SerializedName

data class Response(@SerializedName("Item") val item : DNIWalletLoginItem)
