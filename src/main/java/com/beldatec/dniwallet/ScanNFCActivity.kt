/*
 * Drives the NFC reading screen for an identity card. onCreate resolves the chosen card from the
 * intent's id and CAN, and the start button runs beginScan, which slides up the progress sheet,
 * starts a looping animation and enables reader mode. When a tag arrives, onTagDiscovered reads it
 * through Loader using the CAN and App.nfcTypeReading, reports progress at 20, 60, 80 and 100,
 * stores the document and passes a DniDoc to publishDiscoveredCard, which opens the card list in a
 * fresh task. Progress and errors reach the UI through App.handler and runOnUiThread, and
 * scanStarted disables the navigation and start buttons once a scan begins.
 */
package com.beldatec.dniwallet

import android.animation.ValueAnimator
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.lifecycleScope

import com.beldatec.dni.Cdf
import com.beldatec.dni.Common
import com.beldatec.dni.Loader
import com.beldatec.dni.NFCStateEnum
import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dni.DG2
import com.beldatec.dni.Tools
import com.beldatec.dni.storedDocument
import com.beldatec.dni.VideoLayout
import com.beldatec.dni.hex

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.launch

import kotlin.random.Random


class ScanNFCActivity : BaseActivity(), NfcAdapter.ReaderCallback {
    override val alwaysFullscreen: Boolean = true

    private val menuCardViewModel: MenuCardViewModel by viewModels { MenuCardViewModelFactory(this) }
    private lateinit var dwNavigationView: DWNavigationView
    private var scanNFCDetail: TextView? = null
    /**
     * Card access number taken from the intent in onCreate and passed to Loader for every tag; it
     * stays empty if the intent carries none.
     */
    private var can: String = ""

    private var cardAndPhone: RelativeLayout? = null
    private var scanNfcImage: ImageView? = null
    private var startNfcButton: AppCompatImageButton? = null
    private var cancelNfcButton: Button? = null
    private var sheetProgress: View? = null
    private var progress_msg: View? = null
    private var progress_msg_with_dots: View? = null
    private var progress_dots: TextView? = null
    private var progress_dots_text: TextView? = null

    private var videoLayout: VideoLayout? = null
    private var executor: ExecutorService? = null
    /**
     * Set by setScanStarted; while true, the close, help and start handlers do nothing.
     */
    private var scanStarted: Boolean = false

    private val URL_MICARPETA_DOMAIN: String = "https://sede.administracion.gob.es/carpeta/clave.htm"
    private val URL_MICARPETA_TITULONOUNIV: String = "https://sede.administracion.gob.es/carpeta/datos/titulaciones/consultaNoUniversitaria.htm"
    private val HTML_SAMPLE: String = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>####TITULOS_UNIVERSITARIOS####</body></html>"

    /**
     * Swaps the plain progress message for the dotted one, or back, and resets the dot row to step
     * 0 without touching its caption, since handleProgress gets a null message.
     */
    private fun dotsVisible(visible: Boolean) {
        progress_msg?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        progress_msg_with_dots?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        handleProgress(0, null)
    }

    /**
     * Posted through App.handler because it is also called from onTagDiscovered, which runs off
     * the main thread.
     */
    private fun readyToRead() {
        App.handler?.post { hideReadingDots() }
    }

    private fun hideReadingDots() {
        dotsVisible(false)
    }

    /**
     * Thread-safe entry point registered with App in beginScan; a progress of -1 leaves the dots
     * unchanged and a null message leaves the caption unchanged.
     */
    fun handleProgress(progress: Int = -1, progressMsg: String? = null) {
        runOnUiThread { updateProgressText(progress, progressMsg) }
    }

    private fun updateProgressText(progress: Int, progressMsg: String?) {
        if (progress != -1) {
            // Maps percent to one of six dot strings: 20 gives index 1, 60 gives 3, 100 gives 5,
            // and anything above 119 is capped at 5.
            val step = (progress / 20).coerceAtMost(5)
            progress_dots?.text =
                resources.getStringArray(R.array.progress_dots_steps)[step]
        }
        progressMsg?.let { progress_dots_text?.text = it }
    }

    private fun showReadError(exception: Exception) {
        Common.showDialog(this, "Error leyendo el DNIe", exception.message ?: "")
    }

    private fun showReadingDots() {
        dotsVisible(true)
    }

    private fun reading() {
        App.handler?.post { showReadingDots() }
    }

    /**
     * Runs on the UI thread; the flag is set before reader mode so the screen's buttons are locked
     * before any tag can be read.
     */
    private fun beginScan() {
        startVideo()
        setScanStarted(true)
        sheetProgress?.visibility = View.VISIBLE

        val (_, xy) = ScaleXY()
        // Move container into view before scan
        val distance: Float = 352 * resources.displayMetrics.density * xy
        val animator = ValueAnimator.ofFloat(0f, -distance)
        animator.addUpdateListener { animation -> onSheetAnimationUpdate(animation) }
        animator.interpolator = AccelerateInterpolator(1.5f)
        animator.duration = 200
        animator.start()

        // The activity itself is passed as the NfcAdapter.ReaderCallback, so tags arrive in
        // onTagDiscovered.
        Common.EnableReaderMode(this)

        // Lets App forward its progress updates to this screen; onDestroy clears the callback
        // again.
        App.setHandleProgress { progress, progressMsg -> handleProgress(progress, progressMsg) }
        readyToRead()
    }

    private fun onSheetAnimationUpdate(animation: ValueAnimator) {
        val translateY: Float = animation.animatedValue as Float
        sheetProgress?.translationY = translateY
    }

    private fun onCloseClick(v: View) {
        if (!scanStarted) {
            finish()
        }
    }

    private fun onHelpClick(v: View) {
        if (!scanStarted) {
            readTips()
        }
    }

    private fun onStartClick(v: View) {
        if (!scanStarted) {
            startScan()
        }
    }

    private fun onCancelClick(v: View?) {
        finish()
    }

    /**
     * Clears App's other pending card sources so that only the freshly read card is taken as
     * pending root card, then makes the list the only activity of a new task and closes this
     * screen.
     */
    private fun publishDiscoveredCard(doc: DniDoc, nfcte: NFCTypeEnum) {
        App.nfcModel = null
        App.dniWalletProjectExternal = null
        App.resetLinkDNIQRProject()
        // A random Long serves as the new card's id.
        val card = doc.toRootCard(Random.nextLong(), nfcte, NFCStateEnum.OK)
        App.pendingRootCard = card
        val intent = Intent(this, RootCardsListActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        )
        startActivity(intent)
        finish()
    }

    private fun startScan() {
        runOnUiThread { beginScan() }
    }

    private fun setScanStarted(started: Boolean) {
        scanStarted = started
        // Dims the header, text, illustration and start button to 40% while a scan runs, and
        // restores full opacity otherwise.
        val alpha = if (scanStarted) 0.4f else 1f
        dwNavigationView.alpha = alpha
        scanNFCDetail?.alpha = alpha
        cardAndPhone?.alpha = alpha
        startNfcButton?.alpha = alpha
    }

    /**
     * Returns without doing anything if the layout has no animation container, and the view is
     * added only when the decoded data is not null.
     */
    private fun startVideo() {
        val videoContainer = findViewById<FrameLayout>(R.id.nfc_animation) ?: return
        val newVideoLayout = VideoLayout(this)
        videoLayout = newVideoLayout
        newVideoLayout.setGravity(VideoLayout.VGravity.fitXY)
        newVideoLayout.setIsLoop(true)
        newVideoLayout.setVideoAspectRatio(1f)

        val data = Tools.webpdecode(this, 102)
        if (data != null) {
            newVideoLayout.setData(data)
            videoContainer.addView(newVideoLayout)
        }
    }

    /**
     * Scales text sizes, heights and margins by the shared xy factor so that the fixed layout fits
     * the screen; the padding is in raw pixels.
     */
    fun adjustLayout() {
        val (_, xy) = ScaleXY()
        val density = resources.displayMetrics.density

        dwNavigationView.adjustLayout()

        scanNFCDetail?.apply {
            textSize = 19 * xy
            setPadding(20, 0, 0, 0)
        }

        cardAndPhone?.let { view ->
            view.layoutParams.height = (view.layoutParams.height * xy).toInt()
        }

        sheetProgress?.let { sheet ->
            val sheetParams = sheet.layoutParams
            sheetParams.height = (sheetParams.height * xy).toInt()

            sheet.findViewById<TextView>(R.id.card_caption).textSize = 24f * xy

            sheet.findViewById<FrameLayout>(R.id.nfc_animation)?.apply {
                // A 280 dp square scaled by xy: at density 3.0 and a scale of 0.9 this gives 756
                // px per side.
                val size = (280 * density * xy).toInt()
                layoutParams.height = size
                layoutParams.width = size
            }

            sheet.findViewById<Button>(R.id.scan_nfc_cancel).apply {
                textSize = 21f * xy
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = (params.topMargin * xy).toInt()
                layoutParams = params
            }
        }
    }

    override fun handleBackPressed() {
        applicationContext.gotoRootActivity()
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_nfc)

        dwNavigationView = findViewById(R.id.navView)
        dwNavigationView.setTexts(
            getString(R.string.Cancel),
            getString(R.string.reading_tips),
            getString(R.string.add_nic)
        )
        dwNavigationView.leftBtn.setOnClickListener { onCloseClick(it) }
        dwNavigationView.rightBtn.setOnClickListener { onHelpClick(it) }

        scanNFCDetail = findViewById(R.id.scan_nfc_detail)
        cardAndPhone = findViewById(R.id.card_and_phone)
        scanNfcImage = findViewById(R.id.scan_nfc_image)
        startNfcButton = findViewById(R.id.scan_nfc_button)
        cancelNfcButton = findViewById(R.id.scan_nfc_cancel)
        sheetProgress = findViewById(R.id.sheetProgress)
        progress_msg = findViewById(R.id.card_progress1)
        progress_msg_with_dots = findViewById(R.id.progress2)
        progress_dots = findViewById(R.id.card_icons_progress)
        progress_dots_text = findViewById(R.id.card_progress2)
        dotsVisible(false)

        adjustLayout()
        executor = Executors.newSingleThreadExecutor()

        // With no extras or no CAN, onCreate stops here, so start and cancel keep no listeners and
        // the default texts stay.
        val inputBundle = intent.extras
        // Bundle.getLong yields 0 for a missing key, so cardId is null only when there are no
        // extras at all.
        val cardId = inputBundle?.getLong(Card_ID)
        val cardCan = inputBundle?.getString(Card_CAN) ?: return
        can = cardCan
        cardId ?: return

        // An id unknown to the view model also stops setup here, before the card-specific texts
        // and image are set.
        val menuCard = menuCardViewModel.getMenuCardForId(cardId) ?: return
        dwNavigationView.caption.text = resources.getString(
            if (menuCard.nic) R.string.add_nic else R.string.add_permit
        )
        scanNFCDetail?.text = resources.getString(
            if (menuCard.nic) R.string.validate_nfc_nic
            else R.string.validate_nfc_permit
        )
        scanNfcImage?.setImageResource(menuCard.image ?: R.drawable.c40)
        startNfcButton?.setOnClickListener { onStartClick(it) }
        cancelNfcButton?.setOnClickListener { onCancelClick(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        videoLayout?.onDestroyVideoLayout()
        App.setHandleProgress(null)
    }

    override fun onPause() {
        super.onPause()
        videoLayout?.onPauseVideoLayout()
    }

    override fun onResume() {
        super.onResume()
        videoLayout?.onResumeVideoLayout()
    }

    /**
     * Runs on a thread that is not the UI thread, so every screen update goes through App.handler
     * or runOnUiThread.
     */
    override fun onTagDiscovered(tag: Tag?) {
        reading()
        try {
            // Opens the tag with the CAN; the when block below then picks the reader routine from
            // the type chosen earlier in App.nfcTypeReading.
            val initInfo = Loader.initNullableArray(arrayOf(can), tag)
            App.handleProgress(20, null)
            val nfcTypeReading = App.nfcTypeReading

            when (nfcTypeReading) {
                NFCTypeEnum.DNI20,
                NFCTypeEnum.DNI30,
                NFCTypeEnum.DNI40 -> initInfo.readDni()

                NFCTypeEnum.IRESP40 -> initInfo.readIresp40()

                NFCTypeEnum.PASSPORT_BOL -> initInfo.readPassport("P<BOL")

                NFCTypeEnum.PASSPORT_PER -> initInfo.readPassport("P<PER")

                NFCTypeEnum.PASSPORT3 -> initInfo.readPassport("")

                NFCTypeEnum.CC_PRT -> initInfo.readCC()

                else -> {
                    // Any other type is read as a generic passport only if it is flagged as one;
                    // otherwise nothing is read before data group 1 is accessed.
                    if (nfcTypeReading.isPassport) initInfo.readPassport("")
                }
            }

            App.handleProgress(60, null)
            val dg1 = initInfo.mrtdCardInfoProp.dataGroup1

            var auth_cert: String? = null
            var certidentity = ""

            // Only DNI30 and DNI40 yield an authentication certificate id; for every other type
            // certidentity stays the empty string.
            when (nfcTypeReading) {
                NFCTypeEnum.DNI30,
                NFCTypeEnum.DNI40 -> {
                    val cdf = Cdf()
                    cdf.setDerValue(initInfo.mrtdCardInfoProp.EF("6004"))
                    auth_cert = cdf.getCertificateIdentifierString(0)
                }

                else -> {}
            }

            if (auth_cert != null) {
                certidentity = hex.hexToString(auth_cert)
            }

            App.handleProgress(80, null)
            // The type stored with the card comes from data group 1, not from App.nfcTypeReading.
            val nfcin = dg1.nfcType

            val dniDoc = DniDoc(
                dg1.documentNumber,
                dg1.nfcType.card,
                initInfo.fullName,
                dg1.personalNumber,
                certidentity,
                dg1.expDate,
                NFCStateEnum.OK.state
            )

            // The document is stored (registered with the token server first) so the list's photo
            // and NFCModel().decode() find it; the card reaches the list whatever the outcome.
            val dniEF = initInfo.mrtdCardInfoProp.smartCardMRTDConnection.dniEF
            // If DG2 is absent or its image cannot be decoded, saveDocument receives null for the
            // document but still gets the raw element map.
            saveDocument(dniEF["DG2"]?.let { Tools.jpg2decode(DG2(it).imageBytes) }?.let { storedDocument(it, dniEF) }, dniEF)
            App.handleProgress(100, null)
            runOnUiThread { publishDiscoveredCard(dniDoc, nfcin) }
        } catch (e: Exception) {
            e.printStackTrace()
            App.handler?.post { showReadError(e) }
            readyToRead()
        }
    }

    fun readTips() {
        // Chooses the help page by the app's current language code.
        val url = "https://media.idcards.example/help/dni_nfc_${App.lang()}_tips.html"
        App.openBrowser(this, url)
    }

    companion object {
        private const val TAG: String = "ScanNFCActivity"
    }
}
