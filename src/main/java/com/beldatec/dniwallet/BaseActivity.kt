package com.beldatec.dniwallet

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: applies the full-screen setting (always for screens that ask for it)
 * and routes Back to handleBackPressed.
 */
open class BaseActivity : AppCompatActivity() {
    open val alwaysFullscreen: Boolean = false

    open fun handleBackPressed() { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screens with alwaysFullscreen always go through hideSystemUI; every other screen goes
        // through applySystemUI.
        if (alwaysFullscreen) hideSystemUI(window) else applySystemUI(window)
        // Registered with this activity as lifecycle owner, so it goes away with the activity.
        // Subclasses change Back by overriding handleBackPressed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { handleBackPressed() }
        })
    }
}
