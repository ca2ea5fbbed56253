package com.beldatec.dniwallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends App.lastToken once it differs from App.lastNotifyToken, retrying every 5 minutes until the
 * push reports success.
 */
fun updateTokenToServer() {
    val tkn = App.lastToken
    if (tkn != null && !tkn.isBlank() && App.lastNotifyToken != tkn) {
        CoroutineScope(Dispatchers.IO).launch {
            // Only a successful push breaks out; missing manager, empty manager, false result and
            // any throwable all wait 5 minutes and retry.
            while (true) {
                try {
                    val dnimanager = try {
                        App.dniDocManager
                    } catch (ex: UninitializedPropertyAccessException) {
                        // App.dniDocManager not initialized yet
                        delay(5 * 60 * 1000L) // 5 min
                        continue
                    }
                    // With no documents stored there is nothing to attach the token to, so the
                    // push waits.
                    if (dnimanager.isEmpty()) {
                        delay(5 * 60 * 1000L) // 5 min
                        continue
                    }
                    val resultPushTokenToDynamo = dnimanager.pushNotifyTokenToDynamo(tkn)
                    if (!resultPushTokenToDynamo) {
                        delay(5 * 60 * 1000L) // 5 min
                        continue
                    }
                    break
                } catch (ex: Throwable) {
                    // Unknown error
                    delay(5 * 60 * 1000L) // 5 min
                    continue
                }
            }
        }
    }
}
