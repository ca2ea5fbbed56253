/*
 * Displays caller-supplied HTML. launch packs the back text, the title and the HTML into extras,
 * and onCreate reads them back, using an empty string for any that are missing.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.beldatec.dniwallet.databinding.ActivityHtmlViewerBinding

/** Shows a page of HTML handed over by the caller, under a bar with the back text and the title. */
class HtmlViewerActivity : BaseActivity() {
    companion object {
        private const val EXTRA_BACK = "extra_back"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_HTML = "extra_html"

        /**
         * The extra keys are private, so this is the only way to fill them.
         */
        fun launch(ctx: Context, back: String, title: String, html: String) {
            ctx.startActivity(Intent(ctx, HtmlViewerActivity::class.java)
                .putExtra(EXTRA_BACK, back).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_HTML, html))
        }
    }

    private lateinit var binding: ActivityHtmlViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHtmlViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navView.setTexts(intent.getStringExtra(EXTRA_BACK).orEmpty(), "", intent.getStringExtra(EXTRA_TITLE).orEmpty())
        binding.navView.leftBtn.setOnClickListener { onBackClicked(it) }
        binding.navView.adjustLayout()
        // The HTML is loaded as a string with no base URL, so relative links and images in it have
        // no location to resolve against.
        binding.webView.loadDataWithBaseURL(null, intent.getStringExtra(EXTRA_HTML).orEmpty(), "text/html", "UTF-8", null)
    }

    private fun onBackClicked(v: View) = finish()
}
