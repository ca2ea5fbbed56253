package com.beldatec.dniwallet

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.beldatec.dniwallet.cardScan.CardScanActivity
import com.beldatec.dniwallet.databinding.ActivityEnterCanBinding

/**
 * Asks for the CAN printed on the card chosen on the add screen ("Card id"), then starts the NFC
 * read with the card id and the CAN. An empty CAN is refused.
 */
class EnterCanActivity : BaseActivity() {
    private lateinit var binding: ActivityEnterCanBinding
    /**
     * -1 when the intent carries no Card_ID.
     */
    private var cardId: Long = -1

    /** The card scan reads the CAN printed on the card into the field. */
    private val cardScan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(CardScanActivity.EXTRA_CAN)?.let { binding.enterCanEdit.setText(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnterCanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cardId = intent.getLongExtra(Card_ID, -1)
        val card = MenuRootCardDataSource.getMenuRootDataSource().getMenuRootCardForId(cardId)
        // When no card is found for the id, the title falls back to add_identity and no image or
        // marker is set.
        binding.navView.setTexts(getString(R.string.Cancel), getString(R.string.OK), getString(card?.name ?: R.string.add_identity))
        binding.navView.leftBtn.setOnClickListener { onCancelClick(it) }
        binding.navView.rightBtn.setOnClickListener { onOkClick(it) }
        binding.enterCanDetail.text = getString(R.string.enter_can_detail)
        binding.enterCanEdit.hint = getString(R.string.enter_can_hint)
        (card?.imageb ?: card?.image)?.let { binding.enterCanImage.setImageResource(it) }
        card?.marker?.let { binding.enterCanMarker.setImageResource(it) }
        binding.enterCanImage.setOnClickListener { cardScan.launch(Intent(this, CardScanActivity::class.java)) }
    }

    private fun onCancelClick(view: View) = finish()

    private fun onOkClick(view: View) {
        // Surrounding spaces are dropped. Only an empty or all-blank entry is refused; anything
        // else goes on unchecked.
        val can = binding.enterCanEdit.text.toString().trim()
        if (can.isEmpty()) {
            binding.enterCanEdit.error = getString(R.string.enter_can_empty)
            return
        }
        // Sets the document type the NFC read expects before that screen starts. An unknown id
        // leaves the previous value in place.
        MenuRootCardDataSource.getMenuRootDataSource().getMenuRootCardForId(cardId)?.let { App.nfcTypeReading = it.nfcType }
        // This screen is not finished, so Back from the read returns here.
        startActivity(Intent(this, ScanNFCActivity::class.java).putExtra(Card_ID, cardId).putExtra(Card_CAN, can))
    }
}
