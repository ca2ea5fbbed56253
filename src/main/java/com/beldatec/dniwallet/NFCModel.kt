/*
 * Turns the data held in NFCBase into a DniDoc summary record.
 */
package com.beldatec.dniwallet

import androidx.annotation.Keep
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.hex

class NFCModel : NFCBase() {

    @Keep
    private val Config: Int = 1113227310

    fun getDniDoc(): DniDoc? {
        // Returns null unless DG1 supplies the number, personal number and expiry date and a full
        // name is available; the certificate number is the hex of the first CDF identifier, or
        // empty without a CDF.
        val currentDocumentNumber = dg1?.documentNumber ?: return null
        val currentFullName = dniFullName ?: return null
        val currentPesonalNumber = dg1?.personalNumber ?: return null
        val certHexCurrentSn = CDF?.getCertificateIdentifierString(0).let { if (it == null) "" else hex.hexToString(it) }
        val currentExpDate = dg1?.expDate ?: return null

        return DniDoc(
            docNum = currentDocumentNumber,
            docType = getNFCTypeCard(),
            userName = currentFullName,
            userNif = currentPesonalNumber,
            certNum = certHexCurrentSn,
            expDate = currentExpDate,
            state = when {
                // DELETED is checked first, so it wins when both efFFF5 and efFFF6 are present.
                efFFF5 != null -> NFCStateEnum.DELETED.state
                efFFF6 != null -> NFCStateEnum.MOVED.state
                else -> NFCStateEnum.OK.state
            }
        )
    }
}
