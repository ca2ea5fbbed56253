/*
 * Shows a wallet list in which each row's id picks its kind: -1 group header, -2 caption, -3
 * wallet title, -4 navigation buttons, and zero or above a real document card. getItemViewType
 * turns the id into the view type that onCreateViewHolder uses to build the row and bind uses to
 * fill it. Dismissing a card runs removeAt, which asks the server through removeDocNum to delete
 * the document. On a 200 it updates the view model and resubmits the list without the card, and
 * without its group header if that group is left empty. IRootCardsList receives taps, navigation
 * clicks and the report that no documents remain.
 */
package com.beldatec.dniwallet

import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.Tools
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RootCardsAdapter(val listener: IRootCardsList, private val viewModel: RootCardViewModel) :
    ListAdapter<RootCard, RootCardsAdapter.CardViewHolder>(CardDiffCallback), ItemTouchHelperListener {

    override fun getItemViewType(position: Int): Int {
        val card = getItem(position)
        // Each negative id is its own view type and every card shares 0, so id 7 gives 0 and id -2
        // gives -2.
        return if (card.id < 0) card.id.toInt() else 0 // Zero for normal card
    }

    override fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Headers, captions and navigation rows cannot be dismissed
        if (viewHolder.getItemViewType() in -4..-1) {
            return
        }
        // Removal runs in the background and changes the list only after the server answers with
        // 200.
        removeAt(position)
        // Rebinds all rows at once, since the list itself does not change until removeAt finishes.
        notifyDataSetChanged()
    }

    override fun onItemMove(recyclerView: RecyclerView, fromPosition: Int, toPosition: Int): Boolean {
        // Returning false rejects every drag, so rows keep their order.
        return false
    }

    fun removeAt(position: Int) {
        val card = getItem(position)
        // The network and file work runs on IO; the toast and the list changes switch back to Main
        // below.
        CoroutineScope(Dispatchers.IO).launch {
            val (code, message) = removeDocNum(card.docNum)

            withContext(Dispatchers.Main) {
                showCustomToast(message)

                // Any other code only shows the toast and leaves the list as it was.
                if (code == 200) {
                    viewModel.removeCard(card)

                    val currentList = currentList.toMutableList()
                    val toRemove = mutableListOf<Int>()
                    toRemove.add(position)
                    // Look upwards for the group header; drop it too if no card precedes or follows the removed one in its group
                    var cardsInGroup = 0
                    // Walks back from the row above the removed one to the nearest -1 header,
                    // counting the cards passed. In [-1, A, B], removing B at 2 counts A, so the
                    // header stays.
                    var idxHeader = position - 1
                    while (idxHeader >= 0) {
                        val item = currentList[idxHeader]
                        if (item.id == -1L) break
                        if (item.id >= 0) cardsInGroup++
                        idxHeader--
                    }
                    // With [-1, A], removing A at 1 finds the header at 0 with no cards counted,
                    // and getOrNull(2) is null, which becomes -1 and counts as no following card,
                    // so rows 0 and 1 are both removed.
                    if (cardsInGroup == 0 && idxHeader >= 0 && (currentList.getOrNull(position + 1)?.id ?: -1) < 0) toRemove.add(idxHeader)
                    // Higher indices go first so that the lower index still points at the right
                    // row.
                    toRemove.sortedDescending().forEach { currentList.removeAt(it) }
                    submitList(currentList.toList())

                    // This checks the document manager rather than the rows, because title,
                    // caption and navigation rows stay in the list.
                    if (App.dniDocManager.isEmpty()) {
                        listener.isEmpty()
                    }
                }
            }
        }
    }

    /**
     * Returns a status code and a message for the user. An empty docNum, or an exception from the
     * request, gives a failure code without touching local data. Local files are deleted only
     * after a 200, and if that deletion throws, the result still carries 200.
     */
    suspend fun removeDocNum(docNum: String): Pair<Int, String> {
        if (docNum.length <= 0) {
            return (500 to "Error al eliminar el documento.")
        }
        var responseCode = 500 // Server error
        try { // Servidor "borrar"
            responseCode = withContext(Dispatchers.IO) {
                mtlRequest("Z$docNum-[TOKEN]")
            }
        } catch (ex: Exception) {
            return (responseCode to "Error ${ex.message} al eliminar el documento")
        }

        try {
            if (responseCode == 200) { // OK, borrar local
                Tools.deleteFile(App.webpFName(docNum))
                App.dniDocManager.deleteByDocNum(docNum)
                return (responseCode to "El documento ha sido eliminado")
            } else {
                return (responseCode to "Error $responseCode al eliminar el documento. Compruebe la conexión a Internet")
            }
        } catch (ex: Exception) {
            return (responseCode to "Error ${ex.message} al eliminar el documento")
        }
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = getItem(position)
        holder.bind(card)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val context = parent.context
        // Every text size and padding below is multiplied by this value.
        val scale = ScaleXY().second

        val view: View = when (viewType) {
            -1 -> createItemGroupHeaderView(context, 14f * scale, R.color.colorWhite, (20*scale).toInt(), (6*scale).toInt())
            -2 -> context.createItemRootCardsCaptionView(19f * scale, (16*scale).toInt())
            -3 -> context.createItemDNIWalletView(35f * scale, Typeface.ITALIC)
            -4 -> context.createItemNavButtonsView(17f * scale, 33f * scale,
                onClickAsistirLogo = {
                    listener.onNavbarSettingsClicked()
                }, onClickAddButton = {
                    listener.onNavbarAddClicked()
                })
            else -> context.createItemRootCardView(16f * scale, 15f * scale)
        }

        return CardViewHolder(view, listener)
    }

    /**
     * The click listener is set once, and it reports whichever card was bound last. Rows that are
     * not cards set currentCard to null, so tapping them passes null.
     */
    class CardViewHolder(itemView: View, listener: IRootCardsList) : RecyclerView.ViewHolder(itemView) {
        private var currentCard: RootCard? = null

        init {
            itemView.setOnClickListener {
                listener.onClickRootCard(currentCard)
            }
        }

        fun bind(card: RootCard) {
            if (card.id == -4L) {
                currentCard = null
                return
            }
            if (card.id == -3L) {
                currentCard = null
                val tvHeader = itemView.findViewById<TextView>(R.id.header_text)
                tvHeader?.text = Strings.get(card.name)
                return
            }
            if (card.id == -2L) {
                currentCard = null
                val tvSubheader = itemView.findViewById<TextView>(R.id.subheader_text)
                tvSubheader?.text = Strings.get(card.name)
                return
            }
            if (card.id == -1L) {
                currentCard = null
                val tvItem = itemView.findViewById<TextView>(R.id.header_text)
                tvItem?.text = Strings.get(card.name)
                return
            }
            currentCard = card

            val file = File(App.webpFName(card.docNum))
            // A null Uri clears the image, so a reused row does not keep the photo it showed
            // before.
            val nifUri = if (App.useDniPhoto && file.exists()) Uri.fromFile(file) else null
            // The name and NIF turn red whenever the card's state is not OK.
            val nameColor = if (card.state != NFCStateEnum.OK) Color.RED else Color.WHITE
            val tvName = itemView.findViewById<TextView>(R.id.card_text)
            tvName?.text = card.userName
            tvName?.setTextColor(nameColor)

            val tvNif = itemView.findViewById<TextView>(R.id.card_text_subtitle)
            tvNif?.text = card.userNif
            tvNif?.setTextColor(nameColor)

            val imageView = itemView.findViewById<ImageView>(R.id.card_image) // Shows the stored document photo
            imageView?.setImageURI(nifUri)

            // Each colour output is about a third of R+G+B, and alpha is left as it is. A pure red
            // pixel (255,0,0) becomes about 84 in every channel, which is grey.
            if (card.state != NFCStateEnum.OK) {
                // Change as B&W
                val matrix = floatArrayOf(
                        0.33f, 0.33f, 0.33f, 0f, 0f,
                        0.33f, 0.33f, 0.33f, 0f, 0f,
                        0.33f, 0.33f, 0.33f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f)
                val filter = ColorMatrixColorFilter(matrix)
                imageView?.setColorFilter(filter)
            } else {
                // The filter must be cleared because a reused view may still carry the grey
                // filter.
                imageView?.setColorFilter(null)
            }
        }
    }

    /**
     * Every method has an empty default, so an implementer overrides only the ones it needs.
     */
    interface IRootCardsList {
        fun onClickRootCard(card: RootCard?) {}
        fun onLongClickRootCard(card: RootCard?) {}
        fun onNavbarSettingsClicked() {}
        fun onNavbarAddClicked() {}
        fun isEmpty() {}
    }
}
