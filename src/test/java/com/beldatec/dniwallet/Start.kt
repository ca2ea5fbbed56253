/*
 * A single Robolectric run that reports what the first screen shows. The launcher activity is
 * found by a MAIN/LAUNCHER query limited to the app's package. It is built with the full lifecycle
 * and given two seconds of looper time. It is then inspected through its decor view for visible
 * texts, the current biometric prompt and a drawn bitmap.
 */
package com.beldatec.dniwallet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File
import java.time.Duration

/**
 * The start (README): opens the launcher activity that the manifest declares, with the link given
 * as -Dlink=... as the intent's data, prints the texts on screen and saves a screenshot.
 * Not a test: surefire runs it only when asked by name (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if the package declares no launcher activity.
        val launcher = context.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        // An empty -Dlink counts as absent, so the intent gets no data.
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        // For an activity-alias, targetActivity names the class to instantiate. Otherwise the
        // declared name is that class.
        val name = launcher.targetActivity ?: launcher.name
        intent.setClassName(context, name)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        // Two seconds lets delayed posts run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(root)
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("Prompt: ${it.title} / ${it.subtitle ?: ""}") }
        // coerceAtLeast(1) keeps createBitmap from failing on a view that was never laid out and
        // has zero width or height.
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File(System.getProperty("screenshot") ?: "target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with all its children, so hidden texts are
        // not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
