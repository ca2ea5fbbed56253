/*
 * Shows the stored root cards in a RecyclerView that is fed by the view model's LiveData. When
 * that list is null or empty, it opens the add-card screen and closes itself. Tapping a card sets
 * the "h09" environment variable to the card's docNum and stores a decoded NFCModel in App. It
 * then either processes a pending app link or deep link on the IO dispatcher, or opens
 * DniActivity. Cards that arrive through RootCardEvents or App.pendingRootCard are added to
 * RootCardDataSource.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.system.Os
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val Card_TEMPLATE1 = "template1"
const val Card_SCAN1_TEXT = "scan1text"
const val Card_SCAN1_CAPTION = "scan1caption"
const val Card_CAN = "Card CAN"
const val Card_ID = "Card id"

const val Card_IMAGEB = "imageb"

/**
 * Implements the adapter's callback interface, so the adapter reports taps, long taps, navbar
 * buttons and emptiness back here.
 */
class RootCardsListActivity : BaseActivity(), RootCardsAdapter.IRootCardsList {

    private val viewModel: RootCardViewModel by viewModels { createViewModelFactory() }
    private lateinit var rootCardsAdapter: RootCardsAdapter
    private lateinit var recyclerView: RecyclerView
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Reached from submitRootCards when the list is null or empty, so the user is sent to add a
     * card instead of seeing an empty list.
     */
    override fun isEmpty() {
        openAddRootCard()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cardlist)

        // The adapter is attached before the observer is registered, so the first LiveData
        // emission already has a target.
        rootCardsAdapter = RootCardsAdapter(this, viewModel)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.adapter = rootCardsAdapter

        viewModel.rootCardsLiveData.observe(this, { rootCards: List<RootCard>? ->
            submitRootCards(
                rootCards
            )
        })

        // SWIPES
        itemTouchHelper = ItemTouchHelper(object :
            ItemTouchHelperCallback(applicationContext, rootCardsAdapter) {
            // Rows with view types -4 to -1 get no flags, so they cannot be dragged or swiped;
            // every other row can only be swiped toward START.
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Negative view types are the non-card rows and cannot be swiped
                return when (viewHolder.itemViewType) {
                    -4, -3, -2, -1 -> makeMovementFlags(
                        ItemTouchHelper.ACTION_STATE_IDLE,
                        ItemTouchHelper.ACTION_STATE_IDLE
                    )

                    else -> makeMovementFlags(
                        ItemTouchHelper.ACTION_STATE_IDLE,
                        ItemTouchHelper.START
                    )
                }
            }

        })
        itemTouchHelper?.attachToRecyclerView(recyclerView)
        // This collection runs in lifecycleScope, so it stops when the activity is destroyed; each
        // emitted card is persisted through the data source.
        lifecycleScope.launch {
            RootCardEvents.events.collect { rootCard ->
                // Procesar tarjeta raíz
                RootCardDataSource.getCardDataSource(this@RootCardsListActivity)
                    .addRootCard(rootCard)
            }
        }
    }

    private fun submitRootCards(rootCards: List<RootCard>?) {
        // toList gives the adapter a new list instance, so a reused list object is still diffed.
        rootCardsAdapter.submitList(rootCards?.toList())
        if (rootCards == null || rootCards.isEmpty()) isEmpty()
    }

    override fun onClickRootCard(rootCard: RootCard?) {
        if (rootCard == null) return
        // The variable is overwritten on each tap and is set before the NFCModel is created and
        // decoded.
        Os.setenv("h09", rootCard.docNum, true)

        val model = NFCModel()
        model.decode()
        App.nfcModel = model
        // appLinkUrl takes precedence over deepLinkUrl, and either branch returns without opening
        // DniActivity.
        if(App.appLinkUrl != null){
            CoroutineScope(Dispatchers.IO).launch {
                processLinkDNIQRProject(App.appLinkUrl!!)
            }
            return
        }
        if(App.deepLinkUrl != null){
            CoroutineScope(Dispatchers.IO).launch {
                processLinkDNIQRProject(App.deepLinkUrl!!)
            }
            return
        }

        val intent = Intent(this, DniActivity::class.java)
        Os.setenv("h09", rootCard.docNum, true)
        startActivity(intent)
    }

    override fun onLongClickRootCard(rootCard: RootCard?) {}


    override fun onNavbarAddClicked() {
        openAddRootCard()
    }

    override fun onNavbarSettingsClicked() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }


    private fun createViewModelFactory() = CardViewModelFactory(this)

    override fun onStart() {
        super.onStart()

        // The pending card is stored once and then cleared, so a later onStart does not add it
        // again.
        val rootCard = App.pendingRootCard
        if (rootCard != null) {
            val dataSource = RootCardDataSource.getCardDataSource(this@RootCardsListActivity)
            dataSource.addRootCard(rootCard)
            App.pendingRootCard = null
        }
    }

    /**
     * Returns false when there is no connection or loading the project sets dwProjectError, and
     * true after starting DNIQRProjectActivity.
     */
    suspend fun processLinkDNIQRProject(url: String): Boolean {
        App.resetLinkDNIQRProject()
        val appContext: Context = this.applicationContext

        if (!isInternetAvailable(appContext)) {
            // This runs on the IO dispatcher, so the toast is switched to Main.
            withContext(Dispatchers.Main) { showCustomToastId(R.string.there_is_no_internet_connection) }
            return false
        }
        App.dniWalletProjectExternal = DNIWalletProjectExternal(url)

        val dniWalletProjectExternal = App.dniWalletProjectExternal ?: return false

        dniWalletProjectExternal.loadProject()
        if (dniWalletProjectExternal.dwProjectError != null) {
            showCustomToastId(R.string.error_reading_the_dni_qr)
            return false
        }

        // The activity is started through runOnUiThread because this method runs off the main
        // thread.
        runOnUiThread {
            startActivity(Intent(this, DNIQRProjectActivity::class.java))
        }

        return true
    }

    private fun openAddRootCard() {

        startActivity(Intent(this,AddRootCardActivity::class.java))
    }

}
