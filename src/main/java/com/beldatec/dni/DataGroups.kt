package com.beldatec.dni

/**
 * The ICAO files of a chip as objects: each read once, from the files the reader already holds or
 * else from the card's LDS application.
 */
class DataGroups(private val connection: SmartCardMRTDConnection) {
    /**
     * File identifiers in hex, as readLdsFile takes them. The low byte gives the DG number, so
     * 010B is DG11.
     */
    enum class DATAGROUP(val fileId: String) {
        PASSPORT_EF_COM("011E"),
        PASSPORT_EF_SOD("011D"),
        PASSPORT_DG_01("0101"),
        PASSPORT_DG_02("0102"),
        PASSPORT_DG_07("0107"),
        PASSPORT_DG_11("010B"),
        PASSPORT_DG_12("010C"),
        PASSPORT_DG_13("010D"),
    }

    /**
     * One cached object per group. If a read throws, getOrPut stores nothing, so the next call
     * reads again.
     */
    private val values = HashMap<DATAGROUP, Any>()

    /**
     * Returns Any, so callers cast to the class listed for their group in the when below.
     */
    fun ReadDataGroup(dataGroup: DATAGROUP): Any = values.getOrPut(dataGroup) {
        val bytes = connection.readLdsFile(dataGroup.fileId)
        when (dataGroup) {
            DATAGROUP.PASSPORT_EF_COM -> EF_COM(bytes)
            DATAGROUP.PASSPORT_EF_SOD -> EF_SOD(bytes)
            DATAGROUP.PASSPORT_DG_01 -> DG1(bytes)
            DATAGROUP.PASSPORT_DG_02 -> DG2(bytes)
            DATAGROUP.PASSPORT_DG_07 -> DG7(bytes)
            DATAGROUP.PASSPORT_DG_11 -> DG11(bytes)
            DATAGROUP.PASSPORT_DG_12 -> DG12(bytes)
            DATAGROUP.PASSPORT_DG_13 -> DG13(bytes)
        }
    }
}
