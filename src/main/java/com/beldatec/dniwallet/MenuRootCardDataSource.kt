/*
 * Keeps the menu entries in a LiveData seeded from MenuCardList and hands out one shared instance
 * through the companion accessor. Edits copy the current list, change the copy and assign it back,
 * so observers receive a new list each time. Because value is assigned directly, callers must be
 * on the main thread.
 */
package com.beldatec.dniwallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

public class MenuRootCardDataSource {
    private val initialMenuRootCardList = MenuCardList()
    // Backing property
    private val MenuRootCardLiveData = MutableLiveData(initialMenuRootCardList)
    val menuRootCardList: LiveData<List<MenuRootCard>>
        get() = MenuRootCardLiveData

    fun addMenuRootCard(menuRootCard: MenuRootCard) {
        val currentCards = MenuRootCardLiveData.value
        if (currentCards == null) {
            MenuRootCardLiveData.value = listOf(menuRootCard)
        } else {
            val updatedCards = currentCards.toMutableList()
            updatedCards.add(0, menuRootCard)
            MenuRootCardLiveData.value = updatedCards
        }
    }

    fun removeMenuRootCard(menuRootCard: MenuRootCard) {
        val currentCards = MenuRootCardLiveData.value
        if (currentCards != null) {
            val updatedCards = currentCards.toMutableList()
            // MenuRootCard is not a data class, so only the very same instance is removed.
            updatedCards.remove(menuRootCard)
            MenuRootCardLiveData.value = updatedCards
        }
    }

    /**
     * Picks from the seeded list, not the live one, so a header entry yields null.
     */
    fun getRandomMenuCardImageAsset(): Int? =
        initialMenuRootCardList.indices.random().let { i ->
                initialMenuRootCardList[i].image
        }

    fun getMenuRootCardForId(id: Long): MenuRootCard? {
        MenuRootCardLiveData.value?.let { cards ->
            return cards.firstOrNull{ it.id == id}
        }
        return null
    }
    companion object {
        private var INSTANCE: MenuRootCardDataSource? = null

        /**
         * Concurrent first calls share one instance because creation happens under the class lock.
         */
        fun getMenuRootDataSource(): MenuRootCardDataSource {
            synchronized(MenuRootCardDataSource::class) {
                if (INSTANCE == null) {
                    INSTANCE = MenuRootCardDataSource()
                }
                return INSTANCE!!
            }
        }
    }

}
