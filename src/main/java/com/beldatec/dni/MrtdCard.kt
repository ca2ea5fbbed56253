/*
 * Contract for a card: read methods per document kind or AID, file bytes by name through EF, and
 * parsed data groups, EF.COM and EF.SOD.
 */
package com.beldatec.dni

interface MrtdCard {
    fun EF(efName: String): ByteArray
    fun readDni()

    fun readCC()

    fun readPassport(mrzPrefix: String)

    fun readIresp40()
    fun readAID(aid: ByteArray)

    val dataGroup1: DG1

    val dataGroup2: DG2

    val EFCOM: EF_COM

    val EFSOD: EF_SOD

    val dataGroup11: DG11

    val dataGroup12: DG12

    @get:Throws(CloneNotSupportedException::class)
    val dataGroup13: DG13

    val dataGroup7: DG7

}
