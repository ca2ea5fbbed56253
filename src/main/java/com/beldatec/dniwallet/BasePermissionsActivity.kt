/*
 * Runs the permission flow that screens extending BasePermissionsActivity share: onPostCreate
 * calls checkPermissions, which asks the system only for the required permissions not yet held.
 * The request's callback records the refused ones in lastDenied and then chooses among
 * onPermissionsGranted, the retry dialog and the settings dialog. Returning from the settings
 * screen runs checkPermissions again, so onPermissionsGranted can run more than once. The
 * notification request is separate: its one pending callback is kept in notificationResult until
 * the answer arrives.
 */
package com.beldatec.dniwallet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Notifications can be shown when they are enabled and, from API 33 on, POST_NOTIFICATIONS is granted. */
fun canShowNotifications(context: Context): Boolean =
    NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

/**
 * Asks for the screen's required permissions when it starts and calls onPermissionsGranted once
 * all are held; a denial shows the retry dialog, a permanent one offers the app's settings.
 */
abstract class BasePermissionsActivity : BaseActivity() {
    abstract val requiredPermissions: Array<String>
    open fun onPermissionsGranted() {}

    // Permissions refused in the latest request result; it stays empty until a result arrives, and
    // retryLastDeniedPermissions asks for exactly these again.
    private var lastDenied: List<String> = emptyList()
    // Only one notification request can be pending at a time: a second call before the answer
    // replaces the first caller's callback.
    private var notificationResult: ((Boolean) -> Unit)? = null

    // The result maps each requested permission to whether it was granted. A rationale flag is
    // false when the user chose not to be asked again, so if every refused permission has it
    // false, only the settings screen can grant them.
    private val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        lastDenied = result.filterValues { !it }.keys.toList()
        when {
            lastDenied.isEmpty() -> onPermissionsGranted()
            lastDenied.any { shouldShowRequestPermissionRationale(it) } -> showRetryPermissionsDialog(lastDenied)
            else -> showSettingsDialog(lastDenied)
        }
    }
    // The result code is ignored: every required permission is checked again, so the ones granted
    // in settings lead to onPermissionsGranted and the rest trigger a new request.
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { checkPermissions() }
    // Clearing the callback after it runs means each request's answer reaches its caller only
    // once.
    private val notificationLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        notificationResult?.invoke(ok); notificationResult = null
    }

    /** After onCreate, so that onPermissionsGranted finds the views that the screen set up there. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        checkPermissions()
    }

    private fun checkPermissions() {
        val missing = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // With nothing missing, no system prompt appears and onPermissionsGranted runs
        // immediately.
        if (missing.isEmpty()) onPermissionsGranted() else permissionsLauncher.launch(missing.toTypedArray())
    }

    open fun showRetryPermissionsDialog(denied: List<String>) {
        AlertDialog.Builder(this)
            .setTitle("NecessaryPermissions".localized())
            .setMessage(denied.joinToString("\n"))
            .setPositiveButton("Retry".localized()) { _, _ -> retryLastDeniedPermissions() }
            .setNegativeButton("Exit".localized()) { _, _ -> finish() }
            .show()
    }

    private fun showSettingsDialog(denied: List<String>) {
        AlertDialog.Builder(this)
            .setTitle("NecessaryPermissions".localized())
            .setMessage(denied.joinToString("\n"))
            .setPositiveButton("Settings".localized()) { _, _ ->
                settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
            .setNegativeButton("Exit".localized()) { _, _ -> finish() }
            .show()
    }

    // Public so that a subclass's own retry dialog can reuse it; before any denial it falls back
    // to a full check.
    fun retryLastDeniedPermissions() {
        if (lastDenied.isEmpty()) checkPermissions() else permissionsLauncher.launch(lastDenied.toTypedArray())
    }

    /** Asks for POST_NOTIFICATIONS where the system has it; onResult tells whether notifications can be shown. */
    fun ensurePostNotificationsPermission(onResult: (Boolean) -> Unit) {
        // Below API 33 there is no runtime permission to ask for, so the current notification
        // setting is reported at once; onResult may therefore run synchronously.
        if (Build.VERSION.SDK_INT < 33 || canShowNotifications(this)) { onResult(canShowNotifications(this)); return }
        // Stored before the launch so that the launcher's callback finds it.
        notificationResult = onResult
        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
