/*
 * Lists root card options in one RecyclerView, stacked as a navigation row, a header showing the
 * option count, and the cards fed from a view model's live data. Tapping a card records its NFC
 * reading type and starts EnterCanActivity.
 */
package com.beldatec.dniwallet

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView

class AddRootCardActivity : BaseActivity() {
    private fun adapterOnClick(option: MenuRootCard) {
        val intent = Intent(this, EnterCanActivity::class.java)
        // The NFC type goes into the shared App field before the activity starts, while only the
        // id travels in the intent.
        App.nfcTypeReading = option.nfcType
        intent.putExtra(Card_ID, option.id)
        startActivity(intent)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addcard)
        val navAdapter = MenuRootNavigationAdapter { finish() }
        val infoAdapter = MenuRootHeaderAdapter()
        val menuRootCardsAdapter = MenuRootCardsAdapter { card -> adapterOnClick(card) }
        // The adapter order sets the on-screen order: navigation first, then the header, then the
        // cards.
        val concatAdapter = ConcatAdapter(navAdapter, infoAdapter, menuRootCardsAdapter)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = concatAdapter
        val menuCardViewModel: MenuCardViewModel by viewModels { MenuCardViewModelFactory(this) }
        val menuCardLiveData = menuCardViewModel.MenuCardLiveData
        menuCardLiveData.observe(this) { cards ->
            cards?.let {
                menuRootCardsAdapter.submitList(cards)
                infoAdapter.updateMenuRootCardCount(cards.size)
            }
        }
    }
}
