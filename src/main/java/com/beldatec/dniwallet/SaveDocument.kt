/*
 * Writes the DG2 image bytes of a read identity document to a file named after its document
 * number, but only when mtlRequest answers HTTP 200 for an account string built from DG1 fields. A
 * toast posted to the main looper reports the outcome, and the return value says whether the file
 * was written.
 */
package com.beldatec.dniwallet

import android.os.Handler
import android.os.Looper
import com.beldatec.dni.DG1
import com.beldatec.dni.Tools
import java.net.HttpURLConnection

fun saveDocument(encodedDG2: ByteArray?, dniEF: Map<String, ByteArray>): Boolean {
    var savedCorrectly = false

    // A missing DG2 or DG1 returns false at once, with no request and no toast.
    val imageBytes = encodedDG2 ?: return false
    val encodedDG1 = dniEF["DG1"] ?: return false

    val dg1 = DG1(encodedDG1)

    val numSerie = dg1.documentNumber
    val id = dg1.personalNumber
    val fechaCad = "20" + dg1.dateOfExpiryProperty
    val fileName = numSerie + ".webp"

    var text = ""

    val IDAccount = "Y$id-$numSerie-$fechaCad-[TOKEN]"

    val errorCode = mtlRequest(IDAccount)
    if (errorCode == HttpURLConnection.HTTP_OK) {
        savedCorrectly = Tools.writeToFile(fileName, imageBytes)

        if (savedCorrectly) {
            text = Strings.get(R.string.card_scan_nfc_read_ok)
        } else {
            text = "Error escribiendo en el Android KeyStore"
        }
    } else {
        text = "Error $errorCode" + ". Compruebe la conexión a Internet"
    }

    Handler(Looper.getMainLooper()).post { showCustomToast(text) }
    return savedCorrectly
}
