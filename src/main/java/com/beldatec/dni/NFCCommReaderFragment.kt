/*
 * Puts the host activity's NFC adapter into reader mode for NFC-A and NFC-B cards, and each
 * discovered tag starts a coroutine that loads a KeyStore from the card through DnieProvider. The
 * CAN values and an optional keystore type come from the fragment arguments, which onCreate reads.
 * Progress, errors and completion go to an NFCCommReaderFragmentListener through doNotify, and
 * that listener may return a CANSpecDO, which is saved in place of any earlier entry for the same
 * CAN. After a successful load, an optional FinalTaskListener runs its work on the IO dispatcher
 * and reader mode is switched on again. onCreate must run before a tag arrives, because it sets
 * the adapter, the CAN list and the lateinit store.
 */
package com.beldatec.dni

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.beldatec.dniwallet.R
import java.security.KeyStore
import java.security.Security
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NFCCommReaderFragment : Fragment(), NfcAdapter.ReaderCallback {

    //Variables
    var activityHost: Activity? = null
    private var nfcAdapter:NfcAdapter? = null
    /**
     * A new instance is created for every tag before load is attempted, so a failed read still
     * replaces the previous one.
     */
    var keyStore: KeyStore? = null
        private set
    /**
     * Null when no CAN argument was given; the task then passes an empty array to the builder.
     */
    private var canList: Array<String>? = null
    private lateinit var canSpecDOStore: CANSpecDOStore
    var finalTaskListener: FinalTaskListener? = null
    var _readerListener: NFCCommReaderFragmentListener? = null
    var _signatureNotification: SignatureNotification? = null
    /**
     * Stays null unless the argument names a type listed in DnieProvider.KEYSTORE_TYPE_AVAILABLE.
     */
    private var requestedKeyStoreType: String? = null
    /**
     * Reset at the start of each task and set true only after load and store both complete; it
     * decides between the ERROR path and the finish path.
     */
    private var nfcTaskSucceeded: Boolean = false
    /**
     * onResume enables reader mode only while this is false.
     */
    private var isReaderModeEnabled: Boolean = false

    interface NFCCommReaderFragmentListener
    {
        enum class NFC_callback_notify {
            ENABLE_NFC_READER, READER_CLOSE, ERROR,
            NFC_TASK_INIT, NFC_TASK_UPDATE, NFC_TASK_DONE, NFC_TASK_FINISHED,
            FINAL_TASK_INIT, FINAL_TASK_DONE
        }
        // Runs on the main thread for every notification except the NFC_TASK_UPDATE hop, which
        // also switches to Main.
        fun doNotify(type: NFC_callback_notify, message: String?): Unit
        // Called from the IO dispatcher after a successful load; returning null skips saving.
        fun getCanToStore(keyStore:KeyStore?, can: String?, cardInfo: MrtdCard?, keyStoreType: String?): CANSpecDO?
    }

    interface FinalTaskListener {
        fun doFinalTask(): Unit
        fun finalTaskDone(): Unit
    }

    companion object {

        @JvmField
        val ERROR_PIN_LOCKED : String = "DNI_PASSWORD_ERROR_PIN_LOCKED"
        @JvmField
        val CAN_ARGUMENT_KEY_STRING: String = "CAN"
        @JvmField
        val KEYSTORETYPE_ARGUMENT_KEY_STRING: String = "KSTYPE"

        /**
         * Registered at position 1, the highest priority, when the companion is first initialized.
         */
        @JvmField
        val dnieProvider: DnieProvider = DnieProvider().also {
            Security.insertProviderAt(it, 1)
        }

        @JvmStatic
        fun enableReaderMode(nfcCommReaderFragment: NFCCommReaderFragment, presence: Int): Unit {
            val options = Bundle()
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presence)
            val hostActivity = nfcCommReaderFragment.activityHost ?: nfcCommReaderFragment.activity
            /* Reader options: NFC-A and NFC-B, skipping the NDEF check */
            nfcCommReaderFragment.nfcAdapter?.enableReaderMode(hostActivity, nfcCommReaderFragment, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options)
        }
    }

    private fun launchNfcTask(tag: Tag?): Unit {
        //Start Async task to handled the NFC tag selected by user
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable -> _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, throwable.message) }

        lifecycleScope.launch(coroutineExceptionHandler) {
            //Notify UI task intitialization
            _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_INIT, null)
            var errorMessage: String? = null
            nfcTaskSucceeded = false
            // Card I/O runs on the IO dispatcher, and UI notifications inside it hop back to Main.
            withContext(Dispatchers.IO) {
                try {
                    // Without a listener the card is never read, so the task ends as failed.
                    _readerListener?.let { listener ->
                        // Init KeyStore
                        withContext(Dispatchers.Main) { listener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_UPDATE, getString(R.string.nfc_access)) }
                        keyStore = KeyStore.getInstance(DnieProvider.KEYSTORE_PROVIDER_NAME, dnieProvider)
                        val canParArray = canList ?: arrayOf()

                        //Check Tag not null
                        if (tag == null) {
                            errorMessage = getString(R.string.nfc_error)
                        } else {
                            // Create a new DnieLoadParmeter object supplying the CAN parameter and a reference to the Tag.

                            val loadParameterBuilder = DnieLoadParameter.getBuilder(canParArray, tag)

                            // Modify the builder if you are interested in receiving signature notifications
                            _signatureNotification?.let {
                                loadParameterBuilder.setSignatureNotification(it)
                            }

                            requestedKeyStoreType?.let { loadParameterBuilder.setKeyStoreType(it) }

                            val dnieLoadParameter = loadParameterBuilder.build()

                            // Load the KeyStore
                            keyStore!!.load(dnieLoadParameter)
                            val selectedCan = dnieLoadParameter.selectedCan
                            val cardInfo = dnieLoadParameter.mrtdCardInfo
                            // The old record for the selected CAN is deleted before the new one is
                            // saved, so the store keeps a single entry for that CAN.
                            listener.getCanToStore(keyStore, selectedCan, cardInfo, dnieLoadParameter.keyStoreType)?.let {
                                canSpecDOStore.deleteByCanNumber(selectedCan)
                                canSpecDOStore.save(it)
                            }
                            // Set after the store is updated, so an exception from
                            // deleteByCanNumber or save also counts as a failure.
                            nfcTaskSucceeded = true
                        }
                    }
                }

                catch (ioex: IOCardException){
                    errorMessage =  getString(R.string.nfc_error) + System.lineSeparator() + getString(R.string.nfc_error_lost)
                }

                catch (cex: InvalidCanException){
                    // Appends the PACE error to whatever text errorMessage already holds; when it
                    // is null, only the PACE text remains.
                    errorMessage = errorMessage.orEmpty() + getString(R.string.nfc_error_pace)
                }
                catch (ex: AuthenticationModeLockedException){
                    errorMessage = ERROR_PIN_LOCKED
                }
                catch (ex: Exception) {
                    // The base text grows with the exception message for CryptoCardException and
                    // with the cancel text for CancelledOperationException. Any message containing
                    // "lost" then replaces all of it: a CryptoCardException with message "tag
                    // lost" ends as nfc_error_lost alone.
                    errorMessage = getString(R.string.nfc_error)
                    if (ex is CryptoCardException) {
                        errorMessage = errorMessage.orEmpty() + System.lineSeparator() + ex.message.orEmpty()
                    }
                    if (ex is CancelledOperationException) {
                        errorMessage = errorMessage.orEmpty() + System.lineSeparator() + getString(R.string.nfc_error_canceled)
                    }

                    // Technology has been lost in background
                    if (ex.message?.contains("lost") == true) {
                        errorMessage = getString(R.string.nfc_error_lost)
                    }
                }
            } // END IO
            //NFC task done
            _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_DONE, null)
            if (!nfcTaskSucceeded) {
                _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, errorMessage)
            } else {
                //If we have not a a final task specified just return back and activity that handled this fragment decide what to do with the pin/certs
                if(finalTaskListener == null){
                    _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_FINISHED, null)
                }
                else{
                    // doFinalTask runs on IO, then FINAL_TASK_DONE and finalTaskDone follow on the
                    // main thread. If doFinalTask throws, the exception handler reports ERROR and
                    // the READER_CLOSE and re-enable steps below are skipped.
                    withContext(Dispatchers.IO){ finalTaskListener?.doFinalTask() }
                    _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_DONE, null)
                    finalTaskListener?.finalTaskDone()
                }
            }
            try{
                //Finally notify the reader close and re-enable reader mode
                _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.READER_CLOSE, null)
                // Re-enabled with a 250 ms presence delay, shorter than the 1000 ms used in
                // onResume; a failure here is reported as ERROR.
                enableReaderMode(this@NFCCommReaderFragment, 250)
                isReaderModeEnabled = true
            }
            catch (ex: Exception) {
                _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, ex.message)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(activityHost == null){
            this.activityHost = activity
        }
        // The activity is used as the listener only when no listener was set before onCreate and
        // the activity implements the interface.
        if(_readerListener == null){
            activityHost?.let{
                if(it is NFCCommReaderFragmentListener)
                    _readerListener = it
            }
        }


        // Null on devices without NFC, which makes onResume throw.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activityHost)

        arguments?.let { arguments ->
            if (arguments.containsKey(CAN_ARGUMENT_KEY_STRING)) {
                // Accepts either a string array or a single string, so a single "123456" becomes
                // arrayOf("123456").
                canList = arguments.getStringArray(CAN_ARGUMENT_KEY_STRING)?: (arguments.getString(CAN_ARGUMENT_KEY_STRING))?.let { arrayOf(it) }
            }

            if (arguments.containsKey(KEYSTORETYPE_ARGUMENT_KEY_STRING)) {
                requestedKeyStoreType = arguments.getString(KEYSTORETYPE_ARGUMENT_KEY_STRING)
                requestedKeyStoreType?.let {
                    // An unknown type is dropped, so the builder is never given it.
                    if (it !in DnieProvider.KEYSTORE_TYPE_AVAILABLE) {
                        requestedKeyStoreType = null
                    }
                }
            }
        }
        // requireContext throws if the fragment is not attached at this point.
        canSpecDOStore = CANSpecDOStore(requireContext())
    }

    override fun onDetach() {
        super.onDetach()
        //Disable reader mode before leaving
        val hostActivity = activityHost?:activity
        nfcAdapter?.let {
            // Disabling is skipped when the host is gone, already destroyed or the adapter is
            // switched off.
            if(hostActivity != null && !hostActivity.isDestroyed && it.isEnabled){
                it.disableReaderMode(hostActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        //Resume the reader
        val adapter = nfcAdapter?: throw RuntimeException("NFC is not available!.")
        try {
            if (!isReaderModeEnabled){
                //Enable reader
                val options = Bundle()
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000)
                adapter.enableReaderMode(this.activityHost ?: activity, this, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options)
                isReaderModeEnabled = true
            }
        }catch (e: Exception) {
            _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.message)
        }
        // ENABLE_NFC_READER is sent whenever the adapter is off, even right after reader mode was
        // requested.
        if (!adapter.isEnabled) {
            _readerListener?.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ENABLE_NFC_READER, null)
        }
    }

    override fun onTagDiscovered(tag: Tag?) {
        // Every tag starts a new coroutine; nothing checks whether an earlier task is still
        // running.
        launchNfcTask(tag)
    }

    fun setActivity(activityHost: Activity?) {
        // Calling this before onCreate keeps onCreate from replacing the host with activity.
        this.activityHost = activityHost
    }

    fun setFinalTask(finalTaskListener: FinalTaskListener?) {
        this.finalTaskListener = finalTaskListener
    }

    fun setReaderListener(listener: NFCCommReaderFragmentListener?) {
        // Calling this before onCreate keeps the activity fallback in onCreate from applying.
        _readerListener = listener
    }

    fun setSignatureNotification(notification: SignatureNotification?) {
        // Read again for each new tag, so a change applies to the next card read.
        _signatureNotification = notification
    }

}
