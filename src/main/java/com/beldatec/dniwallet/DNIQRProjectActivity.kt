/*
 * Hosts a project page in a full-screen WebView and turns navigations to a few marker paths into
 * app actions. onCreate wires the WebView clients, the cancel button and the project's colors,
 * then loads either inline HTML against a base URL or the URL itself, all read from
 * App.dniWalletProjectExternal. When the page navigates to the consent path, the page's nextPage()
 * script runs and launchProject starts off the main thread. For a login operation it uploads the
 * project's jws and reports the numeric result back to the page through dniwallet_process_done.
 * The top-level helpers build these script calls and always evaluate them on the main looper.
 */
package com.beldatec.dniwallet

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DNIQRProjectActivity : BaseActivity() {
	companion object {
		const val TAG = "DNIQRProjectActivity"
	}

	override val alwaysFullscreen: Boolean = true

	/**
	 * Assigned in onCreate; launchProject reads it from a background coroutine that can only start
	 * after a consent navigation, so it is set by then.
	 */
	private lateinit var webView: WebView

	/**
	 * Outcome of isSpecialUrl, which both shouldOverrideUrlLoading and onLoadResource switch on.
	 */
	enum class SpecialUrl {
		NORMAL,
		CONSENT,
		NO_CONSENT,
		CLOSE,
	}

	/**
	 * Only URLs on the project's host are classified, by their path suffix; any other host is
	 * NORMAL. Order matters only if one suffix could end another; CLOSE is checked first.
	 */
	internal fun isSpecialUrl(url: String): SpecialUrl {
		if (!url.startsWith("https://app.example/")) return SpecialUrl.NORMAL
		val urlPath = url.replace("https://app.example", "")
		if (urlPath.endsWith("/dniwallet_close")) return SpecialUrl.CLOSE
		if (urlPath.endsWith("/dniwallet_consent")) return SpecialUrl.CONSENT
		if (urlPath.endsWith("/dniwallet_no_consent")) return SpecialUrl.NO_CONSENT
		return SpecialUrl.NORMAL
	}

	/**
	 * Only op "login" does anything; a missing project or op becomes "" and returns without
	 * touching the page.
	 */
	suspend fun launchProject() {
		val projectExternal = App.dniWalletProjectExternal
		val projOp = projectExternal?.dwProject?.op ?: ""
		if (projOp == "login") {
			val errorCode = login()
			// A missing or non-numeric value falls back to 4 for timeoutOK and 8 for timeoutErr,
			// so timeoutOK "abc" gives 4.
			val timeoutOK = App.dniWalletProjectExternal?.dwProject?.timeoutOK?.toIntOrNull() ?: 4
			val timeoutErr = App.dniWalletProjectExternal?.dwProject?.timeoutErr?.toIntOrNull() ?: 8
			// This runs on Dispatchers.IO, so processDone's script is posted to the main looper;
			// for example errorCode 500 with default timeouts yields
			// dniwallet_process_done(500,'','4','8').
			processDone(webView, errorCode, "", timeoutOK, timeoutErr)
		}
	}

	/**
	 * Returns 500 when the project, its dwProject or the request id is missing, before any network
	 * work; otherwise it returns the Int that uploadBytesToS3 reports.
	 */
	suspend fun login(): Int {
		val projExt = App.dniWalletProjectExternal ?: return 500
		val proj = projExt.dwProject ?: return 500
		val requestId = projExt.awsRequestId ?: return 500
		val status = dwlogin_updateItem(requestId)

		// The jws string is read after buildPayloadJsonBackend has run and is uploaded as UTF-8
		// bytes with requestId and content type text/plain.
		proj.buildPayloadJsonBackend()
		val jws = proj.jws
		val jwsBytes = jws.toByteArray(Charsets.UTF_8)
		val putError = uploadBytesToS3(
			"eu-central-1",
			"authlogin.app.example",
			requestId,
			jwsBytes,
			"text/plain",
		)
		// The pause blocks the IO worker thread rather than the main thread, because login is only
		// reached from the coroutine launched on Dispatchers.IO.
		Thread.sleep(proj.timeout(3000)) // retardo en milisegundos

		return putError
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_dniqr_project)

		// Extras are also handled in onNewIntent, so both a fresh start and a reused instance pass
		// through handleFcmExtras.
		handleFcmExtras(intent?.extras, where = "onCreate")

		// 1) Inicializa webView
		webView = findViewById(R.id.webView)

		// 2) Configura webView
		webView.webChromeClient = object : WebChromeClient() {
		}

		webView.webViewClient = object : WebViewClient() {
			// Sends exactly one of the two messages, whichever the user picks; if the view has no
			// context, no dialog appears and neither is sent.
			override fun onFormResubmission(view: WebView?, dontResend: Message, resend: Message?) {
				view?.context?.let {
					val builder = AlertDialog.Builder(it)
					builder.setTitle("Form Resubmission")
					builder.setMessage("¿Deseas reenviar el formulario?")
					builder.setPositiveButton("Reenviar") { _, _ ->
						resend?.sendToTarget()
					}
					builder.setNegativeButton("No reenviar") { _, _ ->
						dontResend.sendToTarget()
					}
					builder.create().show()
				}
			}
			// Every navigation is taken over and true is returned; NORMAL URLs are reloaded by
			// hand, and NO_CONSENT falls through with no load at all.
			override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
				val url = request.url.toString()
				when (isSpecialUrl(url)) {
					SpecialUrl.CLOSE -> {
						finish()
						return true
					}
					SpecialUrl.NO_CONSENT -> {
					}
					SpecialUrl.CONSENT -> {
						// nextPage runs directly here on the main thread; launchProject then runs
						// on IO, so its later processDone call goes through the main looper.
						nextPage(view)
						lifecycleScope.launch(Dispatchers.IO) {
							launchProject()
						}
						return true
					}
					SpecialUrl.NORMAL -> {
						view?.loadUrl(url)
					}
				}
				return true // Indicate that you handled the URL loading
			}
			@SuppressLint("LogConditional")
			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				super.onPageStarted(view, url, favicon)
			}
			@SuppressLint("LogConditional")
			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
			}
			@SuppressLint("LogConditional")
			override fun onPageCommitVisible(view: WebView?, url: String?) {
				super.onPageCommitVisible(view, url)
			}
			override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
				return super.shouldInterceptRequest(view, request)
			}
			// Marker URLs loaded as subresources stop before super; every other URL, and a null
			// one, is passed on.
			override fun onLoadResource(view: WebView?, url: String?) {
				if (url != null) {
					val specialUrl = isSpecialUrl(url)
					when (specialUrl) {
						SpecialUrl.CLOSE, SpecialUrl.CONSENT, SpecialUrl.NO_CONSENT -> {
							return // Don't super.onLoadResource
						}
						SpecialUrl.NORMAL -> {
						}
					}
				}
				super.onLoadResource(view, url)
			}
			override fun onReceivedError(
				view: WebView?,
				request: WebResourceRequest,
				error: WebResourceError
			) {
				// Mostramos error y cargamos una página en blanco
				val isMainFrame = request.isForMainFrame
				// Subresource failures, such as a missing image, are ignored entirely.
				if (isMainFrame) {
					view?.loadUrl("about:blank")

					// Mostrar mensaje SOLO si es la página principal
					Toast.makeText(view?.context, "Error cargando la página", Toast.LENGTH_SHORT).show()
				}
			}
			override fun onReceivedHttpError(
				view: WebView?,
				request: WebResourceRequest?,
				errorResponse: WebResourceResponse?
			) {
				val isMainFrame = request?.isForMainFrame == true
				if (isMainFrame) {
					// With no response the code is -1, which leads to the generic error page
					// rather than the 404 page.
					val statusCode = errorResponse?.statusCode ?: -1
					val reasonPhrase = errorResponse?.reasonPhrase ?: "Unknown error"
					Toast.makeText(view?.context, "Error HTTP $statusCode: $reasonPhrase", Toast.LENGTH_SHORT).show()
					if (statusCode == 404) {
						view?.loadUrl("file:///android_asset/error_404.html")
					} else {
						view?.loadUrl("file:///android_asset/error_generic.html")
					}
				}
			}
		}

		// JS habilitado
		webView.settings.javaScriptEnabled = true

		// Botón cancelar: reinicia el enlace y cierra
		val btnCancel = findViewById<Button>(R.id.btnCancel)
		btnCancel.setOnClickListener {
			// canceled by user
			App.resetLinkDNIQRProject()
			finish()
		}

		// Botón Privacy Report: sin acción
		val privacyButton = findViewById<Button>(R.id.btnPrivacyReport)
		privacyButton.setOnClickListener {
		}

		// Aplicar colores dinámicos según DWProject
		val projectExternal = App.dniWalletProjectExternal
		if (projectExternal != null) {
			val dwProject = projectExternal.dwProject
			if (dwProject != null) {
				val bkColorString = dwProject.bkColor
				if (bkColorString != null) {
					// bkColor must be a string Color.parseColor accepts, such as "#RRGGBB"; any
					// other string makes it throw IllegalArgumentException and onCreate stops
					// there.
					val bgColor = Color.parseColor(bkColorString)
					val body = findViewById<ConstraintLayout>(R.id.constraintLayout)
					body.setBackgroundColor(bgColor)
				}

				val navColorStr = dwProject.navTextColor
				// navTextColor takes precedence over navColor; with navTextColor null and navColor
				// "#FF0000", both buttons get red text.
				val navColor = navColorStr ?: dwProject.navColor
				if (navColor != null) {
					val color = Color.parseColor(navColor)
					btnCancel.setTextColor(color)
					privacyButton.setTextColor(color)
				}
			}

			// Carga URL o contenido HTML
			val baseUrl = projectExternal.dwProjectHtmlUrl
			// Inline HTML is preferred when both the URL and the HTML are present. With only the
			// URL, the URL is loaded directly. With no URL, nothing is loaded even if HTML exists.
			if (baseUrl != null) {
				val html = projectExternal.dwProjectHtml
				if (html != null) {
					webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
					return
				}
			}
			val baseUrl2 = projectExternal.dwProjectHtmlUrl
			if (baseUrl2 != null) {
				webView.loadUrl(baseUrl2)
				return
			}
		}

	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		handleFcmExtras(intent.extras, where = "onNewIntent")
	}

	/**
	 * Copies string extras whose keys start with "fcm_" into a map keyed without the prefix, so
	 * "fcm_action" becomes "action"; a missing or non-string value is stored as "".
	 */
	private fun handleFcmExtras(extras: Bundle?, where: String) {
		if (extras == null) return

		val from_fcm = extras.getBoolean("from_fcm", false)

		// Copia solo extras data de FCM, sin el prefijo "fcm_"
		val fcmData = mutableMapOf<String, String>()
		for (key in extras.keySet()) {
			if (key.startsWith("fcm_")) {
				val normalized = key.removePrefix("fcm_")
				fcmData.put(normalized, extras.getString(key) ?: "")
			}
		}

		fcmData.isEmpty()

		val openSecurity = fcmData["action"] == "open_security"
	}

}

/**
 * Builds a call to the page's dniwallet_process_done with the code as a bare number and the
 * message and both timeouts inside single quotes.
 */
fun processDone(
	webView: WebView?,
	errorCode: Int,
	message: String,
	timeoutOK: Int,
	timeoutErr: Int,
	callback: ((String) -> Unit)? = null
) {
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

/**
 * On the main thread the script is evaluated at once, and from any other thread it is posted to
 * the main looper, since WebView must be used from the UI thread. A null webView makes it do
 * nothing, and the callback receives the script's result as a JSON string.
 */
fun evaluateJavascript(
	webView: WebView?,
	script: String,
	callback: ((String) -> Unit)? = null
) {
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
