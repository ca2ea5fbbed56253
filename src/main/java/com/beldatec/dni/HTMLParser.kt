/*
 * Wraps a jsoup element tree that can be narrowed and queried for page content. The init block
 * starts from an empty parsed document. The secondary constructor and setContent replace it with
 * parsed HTML, and every query reads the current root through document. filterByTag narrows the
 * root to its single matching element, after which setBaseDocument can place that element inside
 * another loaded page's body and make that page the root. Lookups report zero or several matches
 * with a NoSuchFieldException carrying a localized message from the context.
 */
package com.beldatec.dni

import android.content.Context
import com.beldatec.dniwallet.R
import org.jsoup.helper.DataUtil
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.jsoup.select.Collector
import org.jsoup.select.Evaluator
import java.io.InputStream

@Suppress("MemberVisibilityCanBePrivate", "SameParameterValue", "unused")
class HTMLParser(private val context: Context) {
    /**
     * Current root. It holds either a whole parsed Document or, after filterByTag, one element
     * inside it.
     */
    private var _document: Element? = null

    init {
        ToolBox.notNull(context)
        this._document = Parser.parse("", "")
    }

    constructor(html: String?, context: Context) : this(context) {
        // A null html is parsed as an empty string, which gives an empty document rather than a
        // failure.
        this._document = Parser.parse(html ?: "", "")
    }

    /**
     * Needs exactly one element with the tag. Both none and more than one throw, and the root is
     * left unchanged in those cases.
     */
    @Throws(NoSuchFieldException::class)
    fun filterByTag(tag: String) {
        ToolBox.notNull(tag)
        val filtered = document.getElementsByTag(tag)
        if (filtered == null || filtered.isEmpty()) {
            throw NoSuchFieldException(context.getString(R.string.errorNoItems))
        }
        if (filtered.size > 1) {
            throw NoSuchFieldException(context.getString(R.string.errorTooItems))
        }

        var newRoot: Element? = null
        if ((!filtered.isEmpty())) {
            newRoot = filtered[0]
        }
        checkNotNull(newRoot)
        this.setDocument(newRoot)
    }

    val content: String
        get() = document.html()

    /**
     * checkNotNull throws IllegalStateException if the root is null. The init block sets a root
     * before any caller can read it.
     */
    val document: Element
        get() {
            checkNotNull(this._document)

            return this._document!!
        }

    @Throws(NoSuchFieldException::class)
    fun getURLbyText(text: String): String {
        return this.getURLbyText(text, DEFAULT_ATTR_LINK_TAG)
    }

    fun removeLinks() {
        val links = document.getElementsByTag("a")
        if (!links.isEmpty()) {
            val nodeIterator: MutableIterator<Element> = links.listIterator()
            while (nodeIterator.hasNext()) {
                nodeIterator.next()
                nodeIterator.remove()
            }
        }
    }

    /**
     * Refused while the root is still a full Document, so it works only after filterByTag has
     * narrowed the root. The current element is appended to the loaded body, which moves it out of
     * its old tree.
     */
    @Throws(Exception::class)
    fun setBaseDocument(htmlBase: InputStream, charsetName: String?, baseUri: String) {
        ToolBox.notNull(htmlBase, baseUri)
        if (document is Document) {
            throw Exception(context.getString(R.string.errorNoItems))
        }
        val baseDocument = DataUtil.load(htmlBase, charsetName, baseUri)
        val target = baseDocument.body()
        target.appendChild(document)
        this.setDocument(baseDocument)
    }

    fun setContent(document: String) {
        ToolBox.notNull(document)
        this.setDocument(Parser.parse(document, ""))
    }

    @Throws(NoSuchFieldException::class)
    fun getURLbyText(text: String, attribute: String): String {
        ToolBox.notNull(text, attribute)

        // Collects elements whose own text, not their descendants' text, contains the given text.
        val filtered = Collector.collect(Evaluator.ContainsOwnText(text), document)
        if (filtered == null) {
            throw NoSuchFieldException(context.getString(R.string.errorNoItems))
        }
        if (filtered.size > 1) {
            throw NoSuchFieldException(context.getString(R.string.errorTooItems))
        }

        val result = if (filtered.isEmpty()) null else filtered[0]
        if (result == null) {
            throw NoSuchFieldException(context.getString(R.string.errorNoItems))
        }
        // jsoup returns an empty string when the single match lacks the attribute.
        return result.attr(attribute)
    }

    /**
     * Reads the whole stream into a string first, then parses it as the new root.
     */
    fun setContent(input: InputStream) {
        this.setContent(ToolBox.streamToString(input))
    }

    private fun setDocument(_document: Element) {
        this._document = _document
    }

    companion object {
        @JvmField
        val DEFAULT_ATTR_LINK_TAG: String = "href"
    }
}
