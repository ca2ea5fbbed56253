package com.beldatec.dni

import android.nfc.Tag
import java.security.KeyStore

// load parameters needed to load the keystore
class DnieLoadParameter(// the CAN values
   canList: Array<String>?, // the NFC Tag reference
   val nfcTag: Tag?,
) : KeyStore.LoadStoreParameter {
    // the CAN values, checked and set on construction
    val canList: Array<String>

    // type of keystore. See KEYSTORE_TYPE_AVAILABLE in DnieProvider
    var keyStoreType: String = DnieProvider.KEYSTORE_TYPE_AVAILABLE[0]

    // signature notification
    var signatureNotification: SignatureNotification? = null

    /**
     * CAN chosen from canList; left null here and never set by the builder.
     */
    var selectedCan: String? = null

    // the connection with the smart card
    var connection: SmartCardMRTDConnection? = null

    var mrtdCardInfo: MrtdCard? = null

    /**
     * No protection parameter is supplied; access relies on the CAN values instead.
     */
    override fun getProtectionParameter(): KeyStore.ProtectionParameter? {
        return null
    }

    /**
     * Private constructor, so instances come only from newInstance or the outer companion
     * factories.
     */
    class Builder private constructor(canList: Array<String>, nfcTag: Tag) {
        private val dnieLoadParameter: DnieLoadParameter

        /**
         * Returns the same instance on every call, so later setter calls also change objects
         * already built.
         */
        fun build(): DnieLoadParameter {
            return dnieLoadParameter
        }

        /**
         * Set the keystore type
         */
        fun setKeyStoreType(keyStoreType: String): Builder {
            // Only values listed in KEYSTORE_TYPE_AVAILABLE are accepted; anything else throws
            // IllegalArgumentException.
            require(keyStoreType in DnieProvider.KEYSTORE_TYPE_AVAILABLE) { "invalid Keystore type!" }

            dnieLoadParameter.keyStoreType = keyStoreType

            return this
        }


        /**
         * Set the notification to the signature process.
         */
        fun setSignatureNotification(signatureNotification: SignatureNotification): Builder {
            dnieLoadParameter.signatureNotification = signatureNotification

            return this
        }

        companion object {
            // having available info to connect
            @JvmStatic
            fun newInstance(canList: Array<String>, nfcTag: Tag): Builder {
                return Builder(canList, nfcTag)
            }
        }

        // initialize with the DnieLoadParameter constructor
        init {
            dnieLoadParameter = DnieLoadParameter(canList, nfcTag)
        }
    }

    companion object {
        // having available info to connect
        @JvmStatic
        fun getBuilder(canList: Array<String>, nfcTag: Tag): Builder {
            return Builder.newInstance(canList, nfcTag)
        }

        @JvmStatic
        fun newInstance(canList: Array<String>, nfcTag: Tag): Builder {
            return Builder.newInstance(canList, nfcTag)
        }

        @JvmStatic
        fun getBuilder(can: String, nfcTag: Tag): Builder {
            // A single CAN is wrapped as a one-element array, so it passes the non-empty check.
            return Builder.newInstance(arrayOf(can), nfcTag)
        }

        @JvmStatic
        fun newInstance(can: String, nfcTag: Tag): Builder {
            return Builder.newInstance(arrayOf(can), nfcTag)
        }
    }

    init {

        // Null or empty lists are rejected here, so canList is never empty after construction.
        if (canList == null || canList.isEmpty()) {
            throw IllegalArgumentException("no CAN has been provided!")
        }
        this.canList = canList
    }
}
