/*
 * Extends the URL-decoded project with a DWProject loaded asynchronously, its localized HTML and
 * display colors. loadProject must run first; until dwProject is set, the color getters return
 * fixed defaults and jws returns null. Failures while loading are stored in dwProjectError instead
 * of being thrown.
 */
package com.beldatec.dniwallet

import android.graphics.Color
import org.json.JSONObject

class DNIWalletProjectExternal(
    url: String,
    timeStamp:String? = null
) : DNIWalletProject(url, timeStamp)
{
    var dwProject: DWProject? = null
    var dwProjectError : Exception? = null
    var dwProjectHtmlUrl: String? = null
    var dwProjectHtml: String? = null

    val dniWalletProjectBkColor:Int
        get() {
            // Color.parseColor throws IllegalArgumentException when the stored string is not a
            // valid color.
            val color = dwProject?.bkColor ?: "#ffeec0"
            return Color.parseColor(color)
        }
    val dniWalletProjectNavColor:Int
        get() {
            val color =  dwProject?.navColor ?: "#0000FF"
            return Color.parseColor(color)
        }
    val dniWalletProjectNavTextColor:Int
        get() {
            val color =  dwProject?.navTextColor ?: "#000000"
            return Color.parseColor(color)
        }

    val jws:String?
        get() {
            dwProject?.let {
                val timestamp = getEpochSwift()
                val expiration = epochPlusSwift()
                val jsonObject = JSONObject().apply {
                    put("did", dwProject?.did)
                    put("eid",eid)
                    // This holds "true" or "false" as a string; with no age it is null, and
                    // JSONObject.put with null drops the key.
                    put("over18",App.nfcModel?.age?.let { "${it >= 18}" })
                    put("timeStamp","$timestamp")
                    // Both values are in milliseconds, and expiration is 300 seconds after
                    // timeStamp.
                    put("expiration","$expiration")
                }
                // Each read of jws overwrites payloadJson before dwProject.jws is read.
                dwProject?.payloadJson = jsonObject.toString()
                return dwProject?.jws
            } ?: run {
                return null
            }
        }
    suspend fun loadProject() {
        urlProject?.let { url ->
            try {
                dwProject = loadDWProject(url)
                // If this call fails after the project has loaded, dwProject stays set while the
                // HTML fields keep their previous values.
                val html = loadHtmlLocalized(url)
                dwProjectHtmlUrl = html.first
                dwProjectHtml = html.second
            } catch (e:Exception) {
                dwProjectError = e
            }
        }
    }
}
