/*
 * Lists the contactless requests, each with a numeric raw value, a scope string and a localized
 * label.
 */
package com.beldatec.dniwallet

/**
 * For the OVER entries the raw value equals the age in the name, such as OVER18 with 18. AGE and
 * BASIC_ID use 200 and 201 instead.
 */
enum class ContactlessOpEnum(val rawValue: Int)
{
    OVER14(14),
    OVER15(15),
    OVER16(16),
    OVER18(18),
    OVER21(21),
    OVER25(25),
    OVER60(60),
    OVER65(65),
    OVER68(68),
    AGE(200),
    BASIC_ID(201);

    /**
     * Every scope ends in "!". BASIC_ID is the only entry that returns two comma-separated scopes.
     */
    fun getScope(): String {
        return when (this) {
            OVER14 -> "over14!"
            OVER15 -> "over15!"
            OVER16 -> "over16!"
            OVER18 -> "over18!"
            OVER21 -> "over21!"
            OVER25 -> "over25!"
            OVER60 -> "over60!"
            OVER65 -> "over65!"
            OVER68 -> "over68!"
            AGE -> "age!"
            BASIC_ID -> "dninum!,fullname!"
        }
    }

    /**
     * The OVER entries and AGE pass dot-prefixed keys to localized(), while BASIC_ID passes a
     * plain phrase.
     */
    fun getLabel(): String {
        return when (this) {
            OVER14 -> ".over14".localized()
            OVER15 -> ".over15".localized()
            OVER16 -> ".over16".localized()
            OVER18 -> ".over18".localized()
            OVER21 -> ".over21".localized()
            OVER25 -> ".over25".localized()
            OVER60 -> ".over60".localized()
            OVER65 -> ".over65".localized()
            OVER68 -> ".over68".localized()
            AGE -> ".age".localized()
            BASIC_ID -> "Contactless Identification".localized()
        }
    }


}
