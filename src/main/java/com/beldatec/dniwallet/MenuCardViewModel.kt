/*
 * Exposes the shared list of menu cards from a MenuRootCardDataSource as LiveData, and looks up or
 * adds cards through that same data source. New cards get a random Long id.
 */
package com.beldatec.dniwallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.beldatec.dni.NFCTypeEnum

import kotlin.random.Random

class MenuCardViewModel(private val menuRootCardDataSource: MenuRootCardDataSource) : ViewModel(){
    val MenuCardLiveData : LiveData<List<MenuRootCard>> = menuRootCardDataSource.menuRootCardList

    fun getMenuCardForId(id: Long): MenuRootCard? {
        return menuRootCardDataSource.getMenuRootCardForId(id)
    }

    fun insertMenuCard(
        index : Int,
        nfcType : NFCTypeEnum,
        hasPassport : Boolean,
        position : Int = -1,
        idTitle : Int?,
        idDescription : Int?,
        backgroundColor: Int?,
        imageAsset: Int?,
        imageWidth: Int?,
        imageHeight: Int?
    ) {
        if (idTitle != null && idDescription != null && backgroundColor != null && imageAsset != null && imageWidth != null && imageHeight != null) {
            // When any of the six nullable arguments is null, nothing is added. The image passed
            // before imageAsset is the data source's random pick rather than an argument.
            val menuCard = MenuRootCard(
                Random.nextLong(),
                nfcType,
                idTitle,
                hasPassport,
                menuRootCardDataSource.getRandomMenuCardImageAsset(),
                imageAsset,
                description = idDescription
            )
            menuRootCardDataSource.addMenuRootCard(menuCard)
        }
    }
}
