@file:JvmName("DNIQRProjectActivityKt")

package com.beldatec.dniwallet

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

fun processDone(
	webView: WebView?,
	errorCode: Int,
	message: String,
	timeoutOK: Int,
	timeoutErr: Int,
	callback: ((String) -> Unit)? = null
) {
	// Values are spliced into the script unescaped, so a quote in message ends the string literal;
	// errorCode stays a number while both timeouts are passed as strings, e.g.
	// dniwallet_process_done(500,'','4','8');
	val js = "dniwallet_process_done($errorCode,'$message','$timeoutOK','$timeoutErr');"
	evaluateJavascript(webView, js, callback)
}

fun nextPage(
	webView: WebView?,
	callback: ((String) -> Unit)? = null
) {
	val js = "nextPage();"
	evaluateJavascript(webView, js, callback)
}

fun evaluateJavascript(
	webView: WebView?,
	script: String,
	callback: ((String) -> Unit)? = null
) {
	// WebView must be called on the main thread; from any other thread the call is posted to the
	// main looper and runs later, not before this returns.
	if (Looper.myLooper() == Looper.getMainLooper()) {
		webView?.evaluateJavascript(script) { result ->
			callback?.invoke(result)
		}
	} else {
		// Fuera del hilo principal: se publica en el looper principal
		Handler(Looper.getMainLooper()).post {
			webView?.evaluateJavascript(script) { result ->
				callback?.invoke(result)
			}
		}
	}
}
