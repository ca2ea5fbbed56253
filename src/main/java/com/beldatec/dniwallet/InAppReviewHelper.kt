package com.beldatec.dniwallet

import android.app.Activity
import android.content.Context

import androidx.core.content.edit

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

object InAppReviewHelper {
    private const val TAG = "InAppReviewHelper"

    private const val PREF_NAME = "in_app_review_prefs"
    private const val KEY_LAST_RATED_VERSION = "LastRatedVersion"
    private const val KEY_NUMBER_OF_RUNS = "NumberOfRuns"

    /* ---------- Helpers privados ---------- */

    private fun getRunCounts(context: Context): Int {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Every call counts as a run and is persisted, so this must be called once per launch.
        val total = prefs.getInt(KEY_NUMBER_OF_RUNS, 0) + 1   // incrementa
        prefs.edit { putInt(KEY_NUMBER_OF_RUNS, total) }
        return total
    }

    /** Lanza el flujo de revisión si la petición tuvo éxito. */
    private fun onRequestReviewComplete(
        rm: ReviewManager,
        act: Activity,
        task: Task<ReviewInfo>
    ) {
        if (task.isSuccessful) {
            rm.launchReviewFlow(act, task.result)
        }
    }

    /**
     * Muestra la petición de calificación si:
     *  • lleva ≥ 20 runs
     *  • aún no se calificó con la versionName actual
     */
    fun maybeRequestReview(activity: Activity) {
        val runs = getRunCounts(activity)
        // The counter keeps growing past 20, so every later launch reaches the version check.
        if (runs < 20) return                           // < 20 runs

        val prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastVer = prefs.getString(KEY_LAST_RATED_VERSION, null)
        // If the version name cannot be read, currentVer is null; null is then stored and never
        // equals a later null, so the prompt can repeat.
        val currentVer = try {
            activity.packageManager
                .getPackageInfo(activity.packageName, 0)
                .versionName
        } catch (e: Exception) {
            null
        }

        // A prompt is skipped only when this exact version was already recorded.
        if (lastVer != null && lastVer == currentVer) return   // ya calificó esta versión

        try {
            // Usa applicationContext y fallback a activity si es null
            val appContext = activity.applicationContext ?: activity
            val manager = ReviewManagerFactory.create(appContext)

            val flow = manager.requestReviewFlow()
            flow.addOnCompleteListener { onRequestReviewComplete(manager, activity, it) }

            // Marca que ya se pidió (no necesariamente calificó) la versión actual
            prefs.edit { putString(KEY_LAST_RATED_VERSION, currentVer) }

        } catch (e: Exception) {
            // La revisión es opcional; los errores se ignoran
        }
    }
}
