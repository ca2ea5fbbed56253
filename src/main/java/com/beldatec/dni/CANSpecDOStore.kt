package com.beldatec.dni

import android.content.Context

/** The CANs kept on the device (shared preferences), one entry per CAN number. */
class CANSpecDOStore(context: Context) {
    private val preferences = context.getSharedPreferences("CANSpecDOStore", Context.MODE_PRIVATE)

    fun save(canSpecDO: CANSpecDO) {
        // The CAN is both key and value, so saving it twice keeps one entry.
        preferences.edit().putString(canSpecDO.canNumber, canSpecDO.canNumber).apply()
    }

    fun deleteByCanNumber(canNumber: String?) {
        if (canNumber != null) preferences.edit().remove(canNumber).apply()
    }
}
