/*
 * Models a wallet project decoded from a URL: the constructor reduces the URL to a colon-separated
 * string and fills timestamp, cid, pid, eid, document number and NFC type from its segments. A
 * string with one segment is instead treated as a request ID, and cid, pid and eid come from a
 * login item fetched while the constructor blocks. date and urlProject are derived from those
 * fields after construction. Top-level values hold identifier pairs and epoch helpers; getEpoch
 * gives seconds, while the Swift-named helpers give milliseconds.
 */
package com.beldatec.dniwallet

import androidx.lifecycle.ViewModel
import com.beldatec.dni.NFCTypeEnum
import java.net.URL
import java.util.Date
import kotlinx.coroutines.runBlocking

open class DNIWalletProject(
    var url: String,
    var timeStamp:String? = null,
    var cid: String? = null,
    var pid: String? = null,
    var eid: String? = null,
    var dniNum: String? = null,
    var claveSAML:Map<String,Any>? =null,
    var nfcType: NFCTypeEnum = NFCTypeEnum.UNKNOWN,
    var awsRequestId:String? = null
): ViewModel() {

    val date:Date?
        get() {
            // timeStamp is read as milliseconds and cut to whole seconds, e.g. "1700000123456"
            // becomes 1700000123.456, then 1700000123, then 1700000123000 ms.
            var timeMillisSwift = this.timeStamp?.toDoubleOrNull() ?: return null
            timeMillisSwift /=1000
            val timeMillisKotlin:Long = (timeMillisSwift).toLong()*1000
            return Date(timeMillisKotlin)
        }

    init {
        // A full project URL gets the current epoch seconds as its timestamp segment; other known
        // prefixes are stripped or reduced to their last path segment; an unmatched URL yields an
        // empty string.
        var struri = if (url.startsWith("https://app.example/project/")) {
            "${getEpoch()}:${url2did(url)}"
        } else if (url.startsWith("https://app.example/p/")) {
            url.replace("https://app.example/p/","")
        } else if (url.startsWith("/") || url.startsWith("https://app.example/sq/") || url.startsWith("https://app.example/c/")) {
            url.substringAfterLast("/")
        } else {
            ""
        }
        val values = struri.split(":")
        if (values.size==1) {
            // runBlocking blocks the constructing thread until the login item lookup returns; if
            // it or parsing yields null, cid, pid and eid stay null.
            awsRequestId = values[0]
            timeStamp = getEpoch().toString()
            awsRequestId?.let { awsRequestId ->
                runBlocking {
                    val item = dwlogin_getItem(awsRequestId)
                    item?.let {
                        val loginItem = parseDNIWalletLoginItem(item)
                        loginItem?.let { loginItem ->
                            cid = loginItem.orgid
                            pid = loginItem.procid
                            eid = loginItem.eid
                        }
                    }
                }
            }
        } else if  (values.size>=3) {
            // The layout is timestamp:cid:pid[-eid][:dniNum[:nfcType]]; exactly two segments match
            // no branch and leave every field at its default.
            timeStamp = values[0]
            cid = values[1]
            if (!values[2].contains("-")) {
                pid = values[2]
            } else {
                // Only the first dash splits the segment: "12-34-56" gives pid "12" and eid "34".
                var vals = values[2].split("-")
                pid = vals[0]
                if (vals.size>1) eid = vals[1]
            }
            dniNum = if (values.size>=4) values[3] else null
            if (values.size>=5) {
                // A non-numeric segment keeps the current nfcType, while a number outside the
                // enum's ordinals sets UNKNOWN.
                val nftypei = values[4].toIntOrNull(10)
                nftypei?.let {
                    nfcType = NFCTypeEnum.values().firstOrNull { v -> v.ordinal ==nftypei } ?: NFCTypeEnum.UNKNOWN
                }
            }
        }
    }

    /**
     * urlProject is null unless both cid and pid are set.
     */
    val urlProject:String?
        get() {
            cid?.let { cid ->
                pid?.let { pid ->
                    return "https://app.example/project/${cid}/${pid}.html"
                }
            }
            return null
        }
}

var xcallbackUrl: URL? = null

val orgID_Velmatris = "234091539"
val orgID_SGAD = "234092403"
val orgID_Shoebox = "000000002"
val orgID_Iberia = "235023327"
val orgID_Beldatec = "000000001"

// Shoebox PassWords
val ShoeboxDNIPass = "$orgID_Shoebox:$orgID_Beldatec"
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
 * With the default 300 seconds, the result is the current milliseconds plus 300000.
 */
fun epochPlusSwift(segs: Int = 300): Long { return (getEpochSwift() + (segs * 1000)) }
fun getEpoch(): Int { return (System.currentTimeMillis() / 1000).toInt() }
