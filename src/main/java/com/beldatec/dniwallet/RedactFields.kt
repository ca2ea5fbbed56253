/*
 * Returns comma-separated names of the fields to redact on the front and back of a card, chosen by
 * NFC card type. Null and unlisted types fall to the else branch. fieldsToRedact joins both lists
 * into one.
 */
package com.beldatec.dniwallet

import com.beldatec.dni.NFCTypeEnum

object RedactFields {
    fun fieldsFrontToRedact(nfcType: NFCTypeEnum? ): String {
        return when (nfcType) {
            // Only this type adds initials and leaves out can.
            NFCTypeEnum.DNI20 -> {
                "dninum,name,apel1,apel2,initials,sex,nation,birth,issued,valid,docnum,signature"
            }
            // This front list differs from the default by adding permit1 to permit3.
            NFCTypeEnum.IRESP40 -> {
                "dninum,name,apel1,apel2,sex,nation,birth,issued,valid,docnum,signature,can,permit1,permit2,permit3"
            }
            else -> {
                "dninum,name,apel1,apel2,sex,nation,birth,issued,valid,docnum,signature,can"
            }
        }
    }

    fun fieldsBackToRedact(nfcType: NFCTypeEnum? ): String {
        return when (nfcType) {
            NFCTypeEnum.DNI20 -> {
                "addr0,addr1,addr2,addr3,birthp,child_of,team"
            }
            NFCTypeEnum.IRESP40 -> {
                "addr0,addr1,addr2,addr3,birthp,remarks1,remarks2"
            }
            // CIE30 has its own back list only, and its front uses the default.
            NFCTypeEnum.CIE30 -> {
                "addr0,addr1,addr2,addr3,birthp"
            }
            else -> {
                "addr0,addr1,addr2,addr3,birthp,child_of,team"
            }
        }
    }

    // front and back field lists joined, skipping blank ones
    fun fieldsToRedact(nfcType: NFCTypeEnum? ): String {
        return listOf(fieldsFrontToRedact(nfcType), fieldsBackToRedact(nfcType))
            .filter { it.isNotBlank() }
            .joinToString(",")    }
}
