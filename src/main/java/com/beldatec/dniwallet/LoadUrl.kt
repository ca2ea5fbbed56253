package com.beldatec.dniwallet

import java.net.URL

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the URL actually used and its HTML, e.g. "a.html" becomes "a.<lang>.html". An empty
 * or missing localized page reports the non-localized URL.
 */
suspend fun loadHtmlLocalized(url : String) : Pair<String, String> {
    var lurl = url.replace(".html", "." + App.lang() + ".html")
    var html = ""
    try {
        html = loadUrl(lurl)
        // Fall back to the non-localized page when the localized one is empty
        if (html.isEmpty()) {
            lurl = url
            html = loadUrl(url)
        }
    } catch (e: Exception) {
        lurl = url
        try {
            html = loadUrl(url)
        } catch (e: Exception) {
            // keep whatever was loaded so far
        }
    }
    return Pair(lurl, html)
}

// ========== URL Loader ==========
suspend fun loadUrl(url: String): String = withContext(Dispatchers.IO) {
    try {
        URL(url).openStream().use { stream ->
            stream.readBytes().toString(Charsets.UTF_8)
        }
    } catch (e: Exception) {
        ""
    }
}
