/*
 * Stand-in for the contactless (Bluetooth) side of the document view: Bluetooth is a device that
 * a plain JVM does not have. bluetoothEnable looks for the adapter; bluetoothInit starts the
 * contactless mode with the bt_* settings (level, auto-close) when an enabled adapter is there,
 * and otherwise tells the user that Bluetooth is off.
 */
package com.beldatec.dniwallet

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.widget.Toast

open class BTActivity : BaseActivity() {
    protected var bluetoothReady = false
        private set

    fun bluetoothEnable() {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        bluetoothReady = adapter != null && adapter.isEnabled
    }

    fun bluetoothInit(activity: Activity) {
        bluetoothEnable()
        val msg = if (bluetoothReady) "Contactless: level ${App.btLevel}, auto-close ${App.btAutoClose}" else "Bluetooth off"
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
