/*
 * Builds the contact screen: a navigation bar whose left button closes it, and a list of three
 * options. Each option builds its own target from string resources. Email and phone go through
 * open, which ignores a missing handler, and the web option goes through App.openBrowser.
 */
package com.beldatec.dniwallet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.beldatec.dniwallet.databinding.ActivityContactBinding

/** Contact screen opened from Settings: email, phone and web, each handed to the app that handles it. */
class ContactActivity : BaseActivity() {
    private lateinit var binding: ActivityContactBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The left button is labelled with the screen it returns to, and the right slot is left
        // empty.
        binding.navView.setTexts(getString(R.string.settings), "", getString(R.string.contact_us))
        binding.navView.leftBtn.setOnClickListener { onBackClicked(it) }
        binding.navView.adjustLayout()
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // The order of this list is the order of the rows.
        binding.recyclerView.adapter = ContactAdapter(listOf(
            ContactOption(getString(R.string.contact_email), R.drawable.contact_email) { onEmailOptionSelected() },
            ContactOption(getString(R.string.contact_phone), R.drawable.contact_phone) { onPhoneOptionSelected() },
            ContactOption(getString(R.string.contact_web), R.drawable.contact_web) { onWebOptionSelected() },
        ))
    }

    private fun onBackClicked(v: View) = finish()

    /**
     * ACTION_SENDTO with a mailto: address limits the choice to email apps.
     */
    private fun onEmailOptionSelected() =
        open(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_email_address))))

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     */
    private fun onPhoneOptionSelected() =
        open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.contact_phone_number))))

    private fun onWebOptionSelected() = App.openBrowser(this, getString(R.string.contact_web_url))

    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No app handles it: the row does nothing.
        }
    }
}
