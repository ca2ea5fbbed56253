/*
 * Serves one HTML greeting page on port 8080, switching to TLS when the app config supplies iweb.
 * Each request reads App.nfcModel at that moment. If it is set, the page shows the holder's full
 * name and age; otherwise it shows a generic greeting.
 */
package com.beldatec.dniwallet

import fi.iki.elonen.NanoHTTPD

class HttpdServer : NanoHTTPD(8080) {

    init {
        appConfig?.let { config ->
            config.iweb?.let { iweb ->
                makeSecure(iweb.serverSocketFactory, null)
            }
        }
    }

    /**
     * The session is never read, so every path and method gets the same OK page.
     */
    override fun serve(session: IHTTPSession): NanoHTTPD.Response {
        val nfcModel = App.nfcModel
        val html = buildString {
            append("<html><body>")
            if (nfcModel != null) {
                append(
                    "<h1>Hola, me llamo " + nfcModel.dniFullName + " y tengo " +
                            nfcModel.dniAgeInYears() + " años</h1>"
                )
            } else {
                append("<h1>Hola desde DNI Wallet</h1>")
            }
            append("</body></html>")
        }
        return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", html)
    }
}
