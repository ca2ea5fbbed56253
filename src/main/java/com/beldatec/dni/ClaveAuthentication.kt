/*
 * Automates a chain of HTML form submissions: each step parses the current HTML, picks one form by
 * an attribute, works out its target URL, collects its named input fields and posts them through
 * HTTPClient. The reply HTML becomes the input for the next step. Instances come from newInstance
 * or Builder, which only carry the optional socket factory, headers and client into the private
 * constructor. doClave picks one of two fixed five-step sequences depending on whether the
 * starting HTML contains the gateway's ServiceProvider proxy address, and reports the last status
 * code and body as a ClaveBean. htmlData and urlBase are instance state rewritten during doClave,
 * so one instance should not run doClave from two threads at once.
 */
package com.beldatec.dni

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.SSLSocketFactory

/**
 * htmlData is a var because doClave replaces it with each successful response, so a second doClave
 * call starts from the last page reached and not from the original HTML.
 */
class ClaveAuthentication private constructor(private var htmlData :String,
                                              private val formAttrName: String,
                                              private val formAttrValue: String,
                                              private val context: Context,
                                              private val sslSocketFactory: SSLSocketFactory? = null,
                                              private val requestProperties: Map<String, String>? = null,
                                              private val httpClient: HTTPBase? = null)
{

    companion object {
        @JvmStatic
        fun newInstance(htmlData :String,
                        formAttrName: String,
                        formAttrValue: String,
                        context: Context,
                        sslSocketFactory: SSLSocketFactory? = null,
                        requestProperties: Map<String, String>? = null,
                        httpClient: HTTPBase? = null) : ClaveAuthentication {
            return ClaveAuthentication(htmlData, formAttrName, formAttrValue, context, sslSocketFactory, requestProperties, httpClient)
        }

        /**
         * Prefix of the messages of exceptions thrown when no usable form is found, so callers can
         * tell these failures apart by their message text.
         */
        @JvmField
        val KNOWN_SEARCH_EXCEPTION = ClaveAuthentication::class.java.name+".Exception"
        /**
         * Mutable and shared by all instances; it is used as the Referer header whenever the
         * caller's request properties do not already contain one.
         */
        @JvmStatic
        var CLAVE_HEADER_REFERER = "https://pasarela.clave.gob.es/ "
    }

    /**
     * Directory prefix of the first URL posted in the ServiceProvider branch, used to resolve
     * later relative actions; doClave resets it to null on each call.
     */
    private var urlBase: String? = null

    /**
     * Result of doClave: the status code of the last request made and its body, which is an empty
     * array if no request produced bytes.
     */
    data class ClaveBean internal constructor ( val responseCode :Int,
                                                val response: ByteArray){

        @JvmOverloads
        fun getStringResponse(charset: Charset = Charsets.UTF_8): String {
            return String(response, charset)
        }
    }

    /**
     * attrName and attrValue select the form to submit. htmlData is a colon-separated locator for
     * the target URL: "own:action" reads the chosen form's own action attribute, while
     * "id:redirectTo:value" reads the value attribute of the element whose id is redirectTo. It is
     * a var because doClave switches it to the second form when a SAML response form appears.
     */
    data class ClaveParam internal constructor(val attrName: String,
                                 val attrValue: String,
                                 var htmlData : String)

    /**
     * Takes the four required values up front; any optional setter not called is passed to the
     * instance as null.
     */
    class Builder(
        private val htmlData :String,
        private val formAttrName: String,
        private val formAttrValue: String,
        private val context: Context){

        private var sslSocketFactory: SSLSocketFactory? = null
        private var requestProperties: Map<String, String>? = null
        private var httpClient: HTTPBase? = null

        fun setSSLSocketFactory(sslSocketFactory : SSLSocketFactory) : Builder{
            this.sslSocketFactory = sslSocketFactory
            return this
        }

        fun setRequestProperties(requestProperties : Map<String, String>) : Builder{
            this.requestProperties = requestProperties
            return this
        }

        fun setHttpClient(httpClient : HTTPBase ) : Builder{
            this.httpClient = httpClient
            return this
        }

        fun build() : ClaveAuthentication{
            return ClaveAuthentication.newInstance(
                htmlData,
                formAttrName,
                formAttrValue,
                context,
                sslSocketFactory,
                requestProperties,
                httpClient
            )
        }
    }


    /**
     * Creates a new HTTPClient for each step, applying the instance's socket factory and this
     * step's headers, and returns it so doClave can read the response body and code from it.
     */
    private fun doClaveRequest(
        url: String,
        postParams: Map<String, String>,
        requestProperties: Map<String, String>): HTTPBase{
        val res = HTTPClient( url, postParams)

        with(res){
            setSSLSocketFactory(this@ClaveAuthentication.sslSocketFactory)
            setRequestProperties(requestProperties)
        }

        return res
    }

    @Throws(Exception::class)
    fun doClave(): ClaveBean {

        // byteResponse and lastResponseCode carry the last step's outcome; the code starts as 200
        // so an early return with no request made still reports OK.
        var byteResponse: ByteArray? = null
        var lastResponseCode = HttpURLConnection.HTTP_OK
        urlBase = null

        // The starting HTML decides which step sequence runs; the two branches differ in form
        // selectors, how URLs are resolved and when they stop.
        if(htmlData.contains("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")){

            ToolBox.notNull(htmlData, formAttrName, formAttrValue, context)

            // --------- FOR CLAVE ----------//
            // STEP 1.--------------------
            val paramc1 = ClaveParam(formAttrName, formAttrValue, "own:action")
            // STEP 2.--------------------
            val paramc2 = ClaveParam("name", "idpRedirect", "own:action")
            // STEP 3.--------------------
            val paramc3 = ClaveParam("name", "redirectForm", "own:action")
            // STEP 4.--------------------
            val paramc4 = ClaveParam("name", "redirectForm", "own:action")
            // STEP 5.--------------------
            val paramc5 = ClaveParam("name", "redirectForm", "own:action")
            // --------------------

            val listParamC = arrayListOf(paramc1, paramc2, paramc3, paramc4, paramc5)

            var urlClave: String?

            for (param in listParamC) {

                val params: MutableMap<String, String> = HashMap()
                // Parsed again on every step because htmlData is replaced after each successful
                // request.
                val doc = HTMLParser(htmlData, context).document

                // SEARCH ELEMENTS
                val formsHtml = doc.getElementsByTag("form")
                if (formsHtml.isEmpty())
                    throw Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected")

                // If no form matches, urlClave becomes null and this step sends nothing; htmlData
                // stays as it was, so the next step searches the same page.
                val elementFormHtml = formsHtml.find { it.attr(param.attrName) == param.attrValue }

                // GET THE URL
                urlClave = elementFormHtml?.let { form ->

                    val attrSplitted = param.htmlData.split(":", limit = 6)

                    val elementResult: String
                    // The split of "own:action" gives ["own", "action"], so the form's action
                    // attribute is used; any other prefix looks up an element by attribute and
                    // value and reads the third part.
                    if (attrSplitted[0] != "own") {
                        val formAction = doc.getElementsByAttributeValue(
                            attrSplitted[0], attrSplitted[1]
                        ).find { it.hasAttr(attrSplitted[2]) }

                        elementResult = formAction?.attr(attrSplitted[2]) ?: ""
                    } else {

                        elementResult = form.attr(attrSplitted[1])

                    }

                    urlBase.let {
                        elementResult.let { eR ->
                            if (eR.startsWith("http")) {
                                eR
                            } else {
                                (it ?: "") + eR
                            }
                        }
                    }
                }

                // POST REQUEST RESULT
                urlClave?.let {

                    urlBase ?: run {
                        urlBase = it.substring(0, it.lastIndexOf('/') + 1)
                    }

                    // BUILD PARAMS AUTH
                    val requestProperties = this.requestProperties?.toMutableMap() ?: HashMap()

                    // A Referer supplied by the caller wins over the default.
                    if (!requestProperties.containsKey("Referer"))
                        // DEFAULT HEADER REFERER
                        requestProperties.put("Referer", CLAVE_HEADER_REFERER)

                    // SEARCH AND JOIN POST PARAMS, FILLING EMPTY FIELDS OF THE IDP REDIRECT FORM
                    elementFormHtml!!.getElementsByTag("input").forEach { input ->
                        val name: String = input.attr("name")
                        if (name.isNotEmpty()) {
                            // Only in the idpRedirect step are empty inputs filled with the fixed
                            // value before they are sent; other steps send values exactly as
                            // parsed.
                            if (param.attrValue == "idpRedirect") {
                                if (input.`val`().isEmpty()) {
                                    if (input.`is`("textarea"))
                                        input.empty()
                                    else
                                        input.attr("value", "AFIRMA")
                                }
                            }
                            // Parameters are keyed by name, so when two inputs share a name, the
                            // later one's value is sent.
                            params.put(name, input.`val`())
                        }
                    }

                    // CONNECT TO WEB URL
                    val resp = doClaveRequest(
                        it, params,
                        requestProperties
                    )

                    byteResponse = resp.byteArrayResponseProperty
                    lastResponseCode = resp.lastResponseProperty

                    // Only a 200 reply moves the flow on; after any other code the loop still runs
                    // the next step, but on the unchanged page.
                    if (lastResponseCode == HttpURLConnection.HTTP_OK) {
                        // SET THE HTML (CLAVE VALIDATION) FOR NEXT ITERATION
                        this@ClaveAuthentication.htmlData = String(byteResponse!!)
                    }

                }
            }

            // The loop does not stop early, so the result reflects the last step that made a
            // request, or 200 with an empty body if none did.
            return ClaveBean(
                lastResponseCode,
                byteResponse ?: ByteArray(0)
            )
        }

        ToolBox.notNull(htmlData, formAttrName, formAttrValue, context)

        // --------- FOR CLAVE ----------//
        // STEP 1.--------------------
        val paramc1 = ClaveParam(formAttrName, formAttrValue, "own:action")
        // STEP 2.--------------------
        val paramc2 = ClaveParam("name", "nationalRedirect", "own:action")
        // STEP 3.--------------------
        val paramc3 = ClaveParam("id", "AuthenticateCitizen", "own:action")
        // STEP 4.--------------------
        val paramc4 = ClaveParam("id", "prepareResponseAfirma", "own:action")
        // STEP 5.--------------------
        val paramc5 = ClaveParam("name", "redirectForm", "id:redirectTo:value")
        // --------------------

        val listParamC = arrayListOf(paramc1, paramc2, paramc3, paramc4, paramc5)

        // ORIGIN OF THE PREVIOUS REQUEST, USED AS REFERER
        var urlClave: String? = null
        // Body of the current step's request, kept apart from byteResponse, which holds the last
        // body that was followed.
        var resultBytes: ByteArray? = null

        for (param in listParamC) {

            val params: MutableMap<String, String> = HashMap()
            val doc = HTMLParser(htmlData, context).document

            val formsHtml = doc.getElementsByTag("form")
            if (formsHtml.isEmpty())
                throw Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected")

            // SEARCH ELEMENTS: THE EXPECTED FORM OR A FORM CARRYING A SAML RESPONSE
            val elementFormHtml = formsHtml.find {
                // Matches either the form expected for this step or any form carrying a
                // SAMLResponse input; the latter switches this step to the final redirect locator,
                // ending the sequence after this post.
                if (it.attr(param.attrName) == param.attrValue) {
                    true
                } else if (it.getElementsByAttributeValue("name", "SAMLResponse").isNotEmpty()) {
                    param.htmlData = "id:redirectTo:value"
                    true
                } else {
                    false
                }
            } ?: throw Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.")

            // For the final locator "id:redirectTo:value" the parts are ["id", "redirectTo",
            // "value"]; if no such element exists, the URL becomes an empty string.
            val attrSplitted = param.htmlData.split(":", limit = 6)

            // GET THE URL
            var elementResult = if (attrSplitted[0] != "own") {
                val formAction = doc.getElementsByAttributeValue(
                    attrSplitted[0], attrSplitted[1]
                ).find { it.hasAttr(attrSplitted[2]) }

                formAction?.attr(attrSplitted[2]) ?: ""
            } else {

                elementFormHtml.attr(attrSplitted[1])

            }

            // Only root-relative paths are resolved, e.g. "/x" gets the gateway host in front;
            // other relative values are posted as they are.
            if (elementResult.startsWith("/"))
                elementResult = "https://pasarela.clave.gob.es" + elementResult

            // SEARCH AND JOIN POST PARAMS
            elementFormHtml.getElementsByTag("input").forEach {
                val name: String = it.attr("name")
                if (name.isNotEmpty())
                    params.put(name, it.`val`())
            }

            // BUILD PARAMS AUTH
            val requestProperties = this.requestProperties?.toMutableMap() ?: HashMap()

            // After the first step the Referer is the origin of the previous step's URL; on the
            // first step it falls back to the default.
            if (!requestProperties.containsKey("Referer"))
                requestProperties.put("Referer", urlClave ?: CLAVE_HEADER_REFERER)

            // CONNECT TO WEB URL
            val resp = doClaveRequest(
                elementResult, params,
                requestProperties
            )

            resultBytes = resp.byteArrayResponseProperty
            lastResponseCode = resp.lastResponseProperty

            // A non-200 reply or the final redirect step ends the sequence at once with that
            // step's result.
            if (lastResponseCode != HttpURLConnection.HTTP_OK || param.htmlData == "id:redirectTo:value") {
                // ON AN ERROR OR AFTER THE FINAL REDIRECTION END THE ITERATION
                return ClaveBean(
                    lastResponseCode,
                    resultBytes ?: ByteArray(0)
                )
            }

            // SET THE HTML (CLAVE VALIDATION) FOR NEXT ITERATION
            this@ClaveAuthentication.htmlData = String(resultBytes!!)

            // The URL constructor throws MalformedURLException if elementResult is not absolute,
            // e.g. if it is an empty string.
            val url = URL(elementResult)

            urlClave = url.protocol + "://" + url.host + "/"

            byteResponse = resultBytes
        }

        return ClaveBean(
            lastResponseCode,
            resultBytes ?: byteResponse ?: ByteArray(0)
        )

    }

}
