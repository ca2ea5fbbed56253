/*
 * Shows a popup menu of share and wallet actions above an anchor view, then carries out the action
 * the user picks. show builds the item list and passes it to createDniMenuLayoutView. It wraps the
 * result in a PopupWindow kept in popupWindow and dims the anchor until that popup closes. Each
 * item callback reads the scanned document from App.nfcModel, then either shares a scaled image of
 * it or opens a wallet link through urlLaunch. It then calls dismiss, which closes the stored
 * popup.
 */
package com.beldatec.dniwallet

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.beldatec.dni.NFCTypeEnum

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DNIMenu(private val context: Context) {
    /**
     * Each show call sets this field, so dismiss closes only the most recently shown popup and
     * does nothing before the first show.
     */
    private var popupWindow: PopupWindow? = null
    // ================================================================
    // MENU CALLBACKS
    // ================================================================
    fun onGoogleWallet() {
    }
    fun onSamsungWallet() {
        // Builds the add-to-wallet link from the generic pass JSON, then closes the menu without
        // waiting for the link to open.
        AddToSamsungWallet("YOUR_SAMSUNG_WALLET_CARD_ID", DNIGenericType2PassJson)

        dismiss()
    }

    fun AddToSamsungWallet(cardId: String, json: String) {
        // The cdata from JwtGenerator.createCData is inserted as-is after the card id in the link.
        val cdata = JwtGenerator.createCData(json)
        // Generar URL directa
        val url = "https://a.swallet.link/atw/v3/$cardId#Clip?cdata=$cdata"

        // Abrir la URL con un Intent de visualización
        urlLaunch(url);
    }

    // Une los textos no vacíos con el separador indicado
    fun joinWithSep(first: String?, second: String?, sep: String): String =
        listOfNotNull(
            if (first.isNullOrBlank()) null else first,
            if (second.isNullOrBlank()) null else second
        ).joinToString(sep)

    fun onImageDNI() {
        val nfcModel = App.nfcModel
        // With no model nothing is shared, but dismiss below still runs. The subject joins the
        // type's short title and the holder's name, e.g. "A" and "B" give "A - B", or just "A"
        // when the name is blank; it also serves as the shared file name.
        nfcModel?.let { nfcModel ->
            val subject = joinWithSep(
                (nfcModel.nfcType ?: NFCTypeEnum.UNKNOWN).titleShort,
                nfcModel.dniFullName,
                sep = " - "
            )
            // joinWithSep drops a blank part along with its separator, so ("A", "") gives "A" and
            // ("A", "B") gives "A. B".
            val body = joinWithSep(
                context.getString(R.string.attached_file),
                context.getString(R.string.share_signed_image),
                sep = ". "
            )

            // Generar la imagen escalada al porcentaje
            val source = nfcModel.imageDNI
            // With no image nothing is shared; the scaled copy, not the source bitmap, is sent,
            // with format and quality taken from App settings.
            source?.let { src ->
                val scaled = src.scaledPercent(App.imageDniScale.toFloat())
                // Compartir como bitmap
                shareBitmap(
                    context = context,
                    bitmap = scaled,
                    shareTitle = getNicImageText(),
                    addSubject = subject,
                    addText = body,
                    compress = App.imageDniWebp,
                    compressQuality = App.imageDniQuality,
                    fileName = subject
                )
            }
       }
        dismiss()
    }
    fun getNicImageText(): String {
        val nfcModel = App.nfcModel
        // Replaces the [NIC] token with the document type's short title, falling back to UNKNOWN
        // when there is no model or no type; the same text labels the menu item and titles the
        // share sheet.
        return context.getString(R.string.dnimenu_nic_image).replace("[NIC]", (nfcModel?.nfcType ?: NFCTypeEnum.UNKNOWN).titleShort)
    }
    fun onDNIWallet() {
        dismiss()
    }
    fun dismiss() {
        popupWindow?.dismiss()
    }

    // ================================================================
    // MENU BUILDER
    // ================================================================
    @SuppressLint("ClickableViewAccessibility")
    fun show(anchorView: View) {
        // 1) Atenuar el ancla mientras el menú está abierto
        anchorView.alpha = 0.6f  // Set the anchor alpha level

        // 2) Menu items
        val shareItem = DniMenuItem(text=context.getString(R.string.share), onClick = {}, textColor = Color.parseColor("#FFAAAAAA"))
        // Exact, case-sensitive brand match; on any other brand the item is null and listOfNotNull
        // below drops it.
        val samsungWalletItem = if (Build.BRAND == "samsung") DniMenuItem(context.getString(R.string.dnimenu_samsungwallet), R.drawable.samsung_wallet, { onSamsungWallet() }) else null
        val dniImageItem = DniMenuItem(getNicImageText(), R.drawable.idcard, { onImageDNI() })

        val scheme =
            listOfNotNull( shareItem,
                samsungWalletItem,
                dniImageItem
            )

        // Create the menu layout
        val menuView = createDniMenuLayoutView(
            context = context,
            items = scheme,
            sizeDp = 220,
            paddingDp = 8
        ).apply {
            // Aplica el fondo del menú
            background = context.menuBackground()
        }

        // 4) PopupWindow nativo
        val popupWidth = DP2PX(220f)
        // Passing true makes the popup focusable, and isOutsideTouchable lets a touch outside it
        // close the menu.
        popupWindow = PopupWindow(menuView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            this.isOutsideTouchable = true
            // Fully transparent, so only the background set on menuView is visible.
            this.setBackgroundDrawable(ColorDrawable(0x00000000))

            // 5) Al cerrarse el menú, restaura el ancla
            this.setOnDismissListener {
                // Runs on every dismissal, whether by an outside touch or by dismiss(), so the
                // anchor always returns to full opacity.
                anchorView.alpha = 1f
            }
        }

        // 5) Medir el tamaño real del menú antes de mostrarlo
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // The popup height is WRAP_CONTENT and nothing is laid out yet, so this measured height is
        // the only size available for the offset below.
        val menuHeight = menuView.measuredHeight

        // 6) Mostrar el PopupWindow por encima del ancla
        // Configure the popup menu position
        popupWindow?.showAsDropDown(anchorView, 0, -anchorView.height - menuHeight)
    }


    fun urlLaunch(url: String) {

        // Starts an ACTION_VIEW intent on the main thread, so the system chooses the app that
        // handles the link.
        CoroutineScope(Dispatchers.Main).launch {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (this@DNIMenu.context != null) {
                this@DNIMenu.context.startActivity(intent)
            }
        }

    }

}
