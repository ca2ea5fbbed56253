package com.beldatec.dniwallet

import java.net.URL

var xcallbackUrl: URL? = null

val orgID_Velmatris = "234091539"
val orgID_SGAD = "234092403"
val orgID_Shoebox = "000000002"
val orgID_Iberia = "235023327"
val orgID_Beldatec = "000000001"

// Shoebox PassWords
val ShoeboxDNIPass = "$orgID_Shoebox:$orgID_Beldatec"
/**
 * Pass identifiers are "orgID:itemID" strings built from the org IDs above.
 */
val ShoeboxDNIPassPhoto = "$orgID_Shoebox:$orgID_Shoebox"
val ShoeboxAgePass = "$orgID_Shoebox:000000003"
val ShoeboxHotelPass = "$orgID_Shoebox:000000004"
val ShoeboxMiDNI = "$orgID_Shoebox:000000005"

val CarpetaCiudadana = "$orgID_SGAD:135482532"
val CarpetaCiudadanaCookies = "$orgID_SGAD:135482533"
val SGAD_Clave = "$orgID_SGAD:135482536"
val IberiaPlus = "$orgID_Iberia:135042163"
fun getEpochSwift(): Long { return (System.currentTimeMillis()) }
@get:JvmName("epochSwiftMillis") val epochSwift: Long get() = getEpochSwift()
/**
 * Returns milliseconds; default 300 seconds adds 300000 ms. segs * 1000 is Int arithmetic, so segs
 * above 2147483 overflows.
 */
fun epochPlusSwift(segs: Int = 300): Long { return (getEpochSwift() + (segs * 1000)) }
/**
 * Seconds since epoch truncated to Int, which overflows after 2^31 - 1 seconds.
 */
fun getEpoch(): Int { return (System.currentTimeMillis() / 1000).toInt() }
