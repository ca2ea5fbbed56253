/*
 * Gives the UI the card list LiveData and turns insert and remove requests into store changes,
 * each followed by a fresh rebuild of the list.
 */
package com.beldatec.dniwallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beldatec.dni.NFCTypeEnum
import kotlin.random.Random

class RootCardViewModel(private val rootCardDataSource: RootCardDataSource) : ViewModel() {

    val rootCardsLiveData: LiveData<List<RootCard>> = rootCardDataSource.getCardList()

    private fun reloadCards() {
        // Rebuilds from the store and publishes copies made by copy(), so observers receive new
        // row instances even when the contents are unchanged.
        val updatedList = rootCardDataSource.buildRootCardsLiveData().map { it.copy() }
        rootCardDataSource.updateLiveDataExternally(updatedList)
    }

    fun getCardForId(id: Long) = rootCardDataSource.getCardForId(id)

    fun insertCard(nameResId: Int, nfcType: NFCTypeEnum) {
        // The new card carries only a name and type, with its other fields left at RootCard's
        // defaults, before it is stored through addRootCard.
        val newCard = RootCard(
            id = Random.nextLong(),
            nfcType = nfcType,
            name = nameResId,
        )
        rootCardDataSource.addRootCard(newCard)
        reloadCards()
    }

    fun removeCard(card: RootCard) {
        rootCardDataSource.removeRootCard(card)
        reloadCards()
    }
}
