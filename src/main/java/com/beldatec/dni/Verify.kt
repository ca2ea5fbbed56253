package com.beldatec.dni

import android.util.Log

/**
 * APDU for PIN and age verification.
 */
class Verify(private val verification: VERIFICATION, p2Flag: Boolean) :
	ApduBuilder(0x20, 0, 0, "Verify") {
	private var pin: ByteArray? = null

	enum class VERIFICATION {
		AGE,
		PIN
	}

	init {
			if (verification == VERIFICATION.AGE) {
			setP1(0x80)
			// The age request always carries this fixed data array; setPin would replace it.
			pin = ageVerificationData
		} else if (verification == VERIFICATION.PIN) {
			setP1(0)
			if(p2Flag){
				Log.i("verify","f=0x80")
				setP2(0x80)}
		}
	}

	override fun checkErrors() {

		if (verification == VERIFICATION.AGE) {
			// For age checks the status word becomes a one-byte result, 1 for 0x9000 and 0 for
			// 0x6300; other status words leave the response unchanged.
			val SW = sw
			var v: ByteArray = ByteArray(1)
			if (SW == 0x6300) {
				v[0] = 0
				responseBytes = v
				errorMsg = "Negative age verification response"
			} else if (SW == 0x9000) {
				v[0] = 1
				responseBytes = v
				errorMsg = "Positive age verification response"
			}
		} else {
			// Otherwise we throw the exception associated wit the number of
			// remaining authentication tries.
			// The count is the low nibble of the second SW byte.
			if (sw and 0xFFF0 == 0x63C0) {
				val remaining = sw2 and 0xF
				if (remaining == 0) {
					throw AuthenticationModeLockedException()
				} else {
					throw AuthenticationFailedException(remaining)
				}
			}
		}
	}

	override fun getData(): ByteArray? {
		return pin
	}

	/**
	 * Assigns the PIN value to the APDU. The PIN is copied to the record array,
	 * and then erased.
	 * @param pin PIN (array of bytes)
	 */
	fun setPin(pin: ByteArray) {
		val m: ByteArray = ByteArray(pin.size)
		// The copy is kept and the caller's array is zeroed, so the argument cannot be reused
		// after this call.
		System.arraycopy(pin, 0, m, 0, pin.size)
		this.pin = m
		for (j in 0 until pin.size) {
			pin[j] = 0
		}
	}

	companion object {
		@JvmField
		val ageVerificationData: ByteArray = byteArrayOf(4, 0, 127, 0, 7, 3, 1, 4, 1)
	}
}
