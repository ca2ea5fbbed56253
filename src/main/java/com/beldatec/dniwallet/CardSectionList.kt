package com.beldatec.dniwallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum

/** One group of the card list: the stored documents of one type, by state (indices into the stored list). */
class CardSection(val nfcType: NFCTypeEnum, val name: Int) {
    val ok = mutableListOf<Int>()
    val deleted = mutableListOf<Int>()
    val moved = mutableListOf<Int>()
    val expired = mutableListOf<Int>()
}

/** The groups of the card list, in display order: the document types that can be added. */
class CardSectionList {
    val list = listOf(
        CardSection(NFCTypeEnum.DNI40, R.string.title_dni40),
        CardSection(NFCTypeEnum.DNI30, R.string.title_dni30),
        CardSection(NFCTypeEnum.IRESP40, R.string.residence_permit),
    )

    /**
     * Counts one state across all sections; e.g. two OK DNI40 cards and one OK IRESP40 card give
     * 3.
     */
    fun numItems(state: NFCStateEnum): Int = list.sumOf {
        when (state) {
            NFCStateEnum.OK -> it.ok.size
            NFCStateEnum.DELETED -> it.deleted.size
            NFCStateEnum.MOVED -> it.moved.size
            NFCStateEnum.EXPIRED -> it.expired.size
        }
    }
}

object CardDiffCallback : DiffUtil.ItemCallback<RootCard>() {
    /**
     * The same id means the same row, so DiffUtil shows an update rather than a removal and an
     * insert. Contents are compared with RootCard's equals.
     */
    override fun areItemsTheSame(oldItem: RootCard, newItem: RootCard): Boolean = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: RootCard, newItem: RootCard): Boolean = oldItem == newItem
}

class CardViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only RootCardViewModel is built; any other class throws.
        if (modelClass.isAssignableFrom(RootCardViewModel::class.java)) {
            return RootCardViewModel(RootCardDataSource.getCardDataSource(context)) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
