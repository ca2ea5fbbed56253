/*
 * Parcelable record of one stored document: number, type, holder, NIF, certificate number, expiry
 * and state.
 */
package com.beldatec.dniwallet

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.Locale

@Parcelize
data class DniDoc(
    val docNum  : String,
    val docType : Int,
    val userName: String,   // USER NAME
    val userNif : String,
    val certNum : String,   // CERT NUMBER
    val expDate : Int,      // EXP DATE
    val state   : Int
) : Parcelable {
    override fun toString(): String {
        // Lists all fields in declaration order; the English locale fixes digit formatting.
        return String.format(Locale.ENGLISH, "DOCNUM: %s, %d, %s, %s, %s, %d, %d", docNum, docType, userName, userNif, certNum, expDate, state)
    }
}
