/*
 * Converts between the RootCard list row and the stored DniDoc, mapping the type and state enums
 * to their raw card and state values.
 */
package com.beldatec.dniwallet

import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum

/**
 * A missing expiry date is stored as 0.
 */
fun RootCard.toDniDoc() = DniDoc(
    docNum = docNum,
    docType = nfcType.card,
    userName = userName,
    userNif = userNif,
    certNum = certNum,
    expDate = expDate ?: 0,
    state = state.state,
)

/**
 * Callers supply id, type and state, since the document keeps only raw values.
 */
fun DniDoc.toRootCard(
    id: Long,
    nfcType: NFCTypeEnum,
    state: NFCStateEnum
) = RootCard(
    id = id,
    nfcType = nfcType,
    userName = userName,
    userNif = userNif,
    certNum = certNum,
    expDate = expDate,
    state = state,
    docNum = docNum
)
