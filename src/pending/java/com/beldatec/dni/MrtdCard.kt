package com.beldatec.dni

interface MrtdCard {
    fun EF(efName: String): ByteArray
    fun readDni()

    fun readCC()

    fun readPassport(can: String)

    fun readIresp40()
    fun readAID(nombre: ByteArray)

    fun getDataGroup1(): DG1

    fun getDataGroup2(): DG2

    fun getEFCOM(): EF_COM

    fun getEFSOD(): EF_SOD

    fun getDataGroup11(): DG11

    fun getDataGroup12(): DG12

    /**
     * Only getDataGroup13 declares CloneNotSupportedException, so callers must handle it.
     */
    @Throws(CloneNotSupportedException::class)
    fun getDataGroup13(): DG13

    fun getDataGroup7(): DG7

}
