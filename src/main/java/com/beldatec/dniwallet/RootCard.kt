/*
 * Holds one stored card's summary: its NFC type, document, user and certificate details, expiry
 * and state.
 */
package com.beldatec.dniwallet

import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum

/**
 * Defaults mark an unset card: id and name -1, UNKNOWN type, empty strings.
 */
data class RootCard constructor(
    val id: Long = -1L,
    val nfcType: NFCTypeEnum = NFCTypeEnum.UNKNOWN,
    val name: Int = -1,
    val docNum: String = "",
    val userName: String = "",
    val userNif: String = "",
    val certNum: String = "",
    val expDate: Int? = 0,
    val state: NFCStateEnum = NFCStateEnum.OK
)
