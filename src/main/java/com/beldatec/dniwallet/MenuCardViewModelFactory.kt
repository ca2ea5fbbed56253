/*
 * Builds a MenuCardViewModel backed by the data source from
 * MenuRootCardDataSource.getMenuRootDataSource(). Asking for any other ViewModel class throws
 * IllegalArgumentException.
 */
package com.beldatec.dniwallet

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MenuCardViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MenuCardViewModel::class.java)) {
            return MenuCardViewModel(MenuRootCardDataSource.getMenuRootDataSource()) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
