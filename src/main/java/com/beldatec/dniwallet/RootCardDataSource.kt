/*
 * Keeps the stored DNI documents as a flat list of RootCard rows for a list UI, held in one
 * LiveData. Each rebuild reads every document from App.dniDocManager, groups document indices by
 * card type and state in a CardSectionList, then emits header rows followed by member rows built
 * by addMember from those same indices. Adds and removes go to the document manager first and then
 * trigger a full rebuild, which is published on or off the main thread. One shared instance is
 * handed out by the companion object.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum
import kotlin.random.Random

class RootCardDataSource(context: Context) {
    /**
     * Snapshot of the stored documents that addMember indexes into, so it must be the same list
     * the section indices were taken from; buildRootCardsLiveData ensures this by reloading it
     * first.
     */
    private var dniDocs = App.dniDocManager.getAll()
    /**
     * Built at construction, after dniDocs is set, so the first observer already sees the current
     * rows.
     */
    private val cardsLiveData = MutableLiveData(buildRootCardsLiveData())

    private fun addMember(list: MutableList<RootCard>, nfcType: NFCTypeEnum, i: Int) {
        val doc = dniDocs[i]
        // Documents whose stored state matches no NFCStateEnum entry add no row. The id is drawn
        // from 0 up to Long.MAX_VALUE minus one and is new on every rebuild, so ids from an older
        // list are not found by getCardForId afterwards.
        NFCStateEnum.entries.find { it.state == doc.state }?.let { nfcState ->
            list.add(
                RootCard(
                    Random.nextLong(Long.MAX_VALUE),
                    nfcType,
                    userName = doc.userName,
                    userNif = doc.userNif,
                    certNum = doc.certNum,
                    expDate = doc.expDate,
                    state = nfcState,
                    docNum = doc.docNum
                )
            )
        }
    }

    /**
     * Actualiza el LiveData de forma segura para background y main thread.
     */
    private fun updateLiveDataSafely(list: List<RootCard>) {
        // setValue updates at once on the main thread, while postValue is applied later on it, so
        // reading cardsLiveData.value right after a background update may still return the
        // previous list.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cardsLiveData.value = list
        } else {
            cardsLiveData.postValue(list)
        }
    }

    fun addRootCard (rootCard: RootCard) {
        val dniDoc = rootCard.toDniDoc()
        // A document whose docNum is already stored is not added again, yet the list is still
        // rebuilt and published.
        if (!App.dniDocManager.contains(dniDoc.docNum)) {
            App.dniDocManager.add(dniDoc)
        }
        updateLiveDataSafely(buildRootCardsLiveData())
    }

    fun buildRootCardsLiveData(): List<RootCard> {
        val rootCards = mutableListOf<RootCard>()
        val cardSectionList = CardSectionList()

        // Reloaded before grouping so the indices stored in the sections point into this same list
        // when addMember reads them.
        dniDocs = App.dniDocManager.getAll()

        dniDocs.forEachIndexed { index, doc ->
            cardSectionList.list.find {
                // A document whose type matches no section, or whose state is none of the four
                // below, ends up in no row.
                it.nfcType.card == doc.docType
            }?.let { section ->
                when (doc.state) {
                    NFCStateEnum.OK.state -> section.ok.add(index)
                    NFCStateEnum.DELETED.state -> section.deleted.add(index)
                    NFCStateEnum.MOVED.state -> section.moved.add(index)
                    NFCStateEnum.EXPIRED.state -> section.expired.add(index)
                }
            }
        }

        // Fixed negative ids mark header rows; member rows use non-negative random Longs, which
        // the adapter tells from these by their sign.
        rootCards.add(RootCard(-4, NFCTypeEnum.UNKNOWN, R.string.toolbar_plus))
        rootCards.add(RootCard(-3, NFCTypeEnum.UNKNOWN, R.string.app_name))

        // Example: one OK and one EXPIRED document of the same type give -4, -3, this -2 caption,
        // a -1 type header, the OK card, the -2 disabled caption, another -1 header and the
        // expired card.
        if (cardSectionList.numItems(NFCStateEnum.OK) > 0) {
            rootCards.add(
                RootCard(
                    -2,
                    NFCTypeEnum.UNKNOWN,
                    App.captionCardListID()
                )
            )
        }
        for (listItem in cardSectionList.list) {
            if (listItem.ok.isNotEmpty()) {
                rootCards.add(
                    RootCard(
                        -1,
                        listItem.nfcType,
                        listItem.name
                    )
                )
                for (item in listItem.ok) {
                    addMember(rootCards, listItem.nfcType, item)
                }
            }
        }

        val movedOrDeleted = cardSectionList.numItems(NFCStateEnum.MOVED) + cardSectionList.numItems(
            NFCStateEnum.DELETED
        )
        // Deleted, moved and expired documents share this one disabled caption, then follow in
        // that order, each group walked section by section.
        if (movedOrDeleted + cardSectionList.numItems(NFCStateEnum.EXPIRED) > 0) {
            rootCards.add(
                RootCard(
                    -2,
                    NFCTypeEnum.UNKNOWN,
                    R.string.DNI_Disabled
                )
            )
        }
        for (listItem2 in cardSectionList.list) {
            if (listItem2.deleted.isNotEmpty()) {
                rootCards.add(
                    RootCard(
                        -1,
                        listItem2.nfcType,
                        listItem2.name
                    )
                )
                for (item2 in listItem2.deleted) {
                    addMember(rootCards, listItem2.nfcType, item2)
                }
            }
        }
        for (listItem3 in cardSectionList.list) {
            // Moved groups get a generic moved header with UNKNOWN type instead of the section
            // name, one for each section that has moved documents.
            if (listItem3.moved.isNotEmpty()) {
                rootCards.add(
                    RootCard(
                        -1,
                        NFCTypeEnum.UNKNOWN,
                        R.string.DNI_Moved
                    )
                )
                for (item3 in listItem3.moved) {
                    addMember(rootCards, listItem3.nfcType, item3)
                }
            }
        }
        for (listItem4 in cardSectionList.list) {
            if (listItem4.expired.isNotEmpty()) {
                rootCards.add(
                    RootCard(
                        -1,
                        listItem4.nfcType,
                        listItem4.name
                    )
                )
                for (item4 in listItem4.expired) {
                    addMember(rootCards, listItem4.nfcType, item4)
                }
            }
        }
        return rootCards
    }

    fun getCardForId(id: Long): RootCard? {
        // Searches only the last published list and returns null before any value exists or when
        // the id belongs to an older build.
        return cardsLiveData.value?.find { it.id == id }
    }

    fun getCardList(): LiveData<List<RootCard>> = cardsLiveData

    fun removeRootCard(rootCard: RootCard) {
        App.dniDocManager.delete(rootCard.toDniDoc())
        updateLiveDataSafely(buildRootCardsLiveData())
    }

    fun updateLiveDataExternally(updatedList: List<RootCard>) {
        // Publishes the given list as is, without rebuilding from the document manager.
        updateLiveDataSafely(updatedList)
    }

    companion object {
        private var instance: RootCardDataSource? = null

        /**
         * The context is used only when the first instance is created; later calls return that
         * same instance.
         */
        fun getCardDataSource(context: Context): RootCardDataSource {
            return synchronized(RootCardDataSource::class) {
                (instance ?: RootCardDataSource(context)).also { instance = it }
            }
        }
    }
}
