/*
 * Stand-in for the push-notification service (Firebase Cloud Messaging), a sign-in-like outside
 * service that needs Google's servers and the app's registration there. Initialising does
 * nothing; getToken issues this installation's token (random once, then kept) as the service's
 * token callback would, and hands it on to the token upload.
 */
package com.beldatec.dniwallet

import android.content.Context
import java.util.UUID

fun FirebaseAppInitializeApp(context: Context) {}

fun getToken() {
    val token = App.lastToken ?: UUID.randomUUID().toString().replace("-", "")
    App.notifyToken = token
    App.lastToken = token
    updateTokenToServer()
}
