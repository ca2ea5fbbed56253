/*
 * Keeps an in-memory copy of a DniDocStore's documents, re-read after each add or delete, and
 * answers every lookup from that copy. It also pushes a notify token for each document as a
 * DynamoDB UpdateItem keyed by the holder's NIF, retrying on IO coroutines every five minutes
 * until a push succeeds. upgradeDB imports documents from .webp files in app storage, then starts
 * the token sync.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.system.Os
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class DniDocManager(private val store: DniDocStore) {

    /**
     * Snapshot taken at construction; store changes made elsewhere stay unseen until refresh()
     * runs.
     */
    private var cachedDocs: List<DniDoc> = store.getAll()

    fun refresh() {
        cachedDocs = store.getAll()
    }

    fun add(doc: DniDoc) {
        store.add(doc)
        refresh()
    }

    fun delete(doc: DniDoc) {
        store.delete(doc)
        refresh()
    }

    fun deleteByDocNum(docNum: String) {
        store.deleteDocNum(docNum)
        refresh()
    }

    fun getAll(): List<DniDoc> = cachedDocs

    fun isEmpty(): Boolean = cachedDocs.isEmpty()

    fun contains(docNum: String): Boolean =
        cachedDocs.any { it.docNum == docNum }

    fun getByDocNum(docNum: String): DniDoc? =
        cachedDocs.firstOrNull { it.docNum == docNum }

    fun update(doc: DniDoc) {
        // Delete then add, so the new doc replaces every cached entry with the same docNum.
        deleteByDocNum(doc.docNum)
        add(doc)
        // Keep retrying the token push every five minutes until it succeeds.
        App.notifyToken?.let { token ->
            CoroutineScope(Dispatchers.IO).launch {
                // Each update() call starts its own loop; a thrown exception counts as a failure,
                // and only a true result ends the loop.
                while (true) {
                    val ok = try {
                        pushNotifyTokenForDoc(doc, token)
                    } catch (_: Throwable) {
                        false
                    }
                    if (ok) break
                    delay(5 * 60 * 1000L)
                }
            }
        }
    }

    fun count(): Int = cachedDocs.size

    fun upgradeDB(context: Context) {
      for (nameFile in context.fileList()) {
            if (nameFile.endsWith(".webp")) {
                var docNum = nameFile
                if (docNum.endsWith(".webp")) {
                    // Drops the five-character extension, e.g. "12345678Z.webp" becomes
                    // "12345678Z".
                    docNum = docNum.substring(0, docNum.length - 5)
                }

                // Set for each file before the model is created and decoded, so each decode runs
                // with that file's doc number already set.
                Os.setenv("h09", docNum, true)

                val model = NFCModel()
                model.decode()

                val doc = model.getDniDoc()
                if (doc != null) {
                    add(doc)
                }
            }
        }

        // Runs once after the loop, even if no file was imported.
        updateTokenToServer()
    }

    fun find(predicate: (DniDoc) -> Boolean): List<DniDoc> =
        cachedDocs.filter(predicate)

    // -----------------------------
    // DynamoDB helpers
    // -----------------------------

    private suspend fun updateNotifyAttributes(
        userNif: String,
        attrs: Map<String, String>
    ): Boolean {
        // JSONObject.quote adds surrounding quotes and escapes the value, so quotes inside a NIF
        // or token keep the JSON valid.
        fun esc(v: String): String = JSONObject.quote(v)

        // Each attribute becomes a PUT action, e.g. apn=abc yields
        // "apn":{"Value":{"S":"abc"},"Action":"PUT"}.
        val item = """{"TableName":"dniwallet_token","Key":{"id":{"S":${esc(userNif)}}},"AttributeUpdates":{${attrs.entries.joinToString(",") { (k, v) -> """"$k":{"Value":{"S":${esc(v)}},"Action":"PUT"}""" }}}}"""

        val response = dynamoDB("UpdateItem", "eu-central-1", item)
        // Any non-null response counts as success; the response body is not inspected.
        return response != null
    }

    suspend fun pushNotifyTokenForDoc(
        doc: DniDoc,
        token: String,
        extraAttrs: Map<String, String> = emptyMap()
    ): Boolean {
        // A blank token, NIF or docNum returns false without sending a request.
        if (token.isBlank() || doc.userNif.isBlank() || doc.docNum.isBlank()) return false

        // Map plus lets extraAttrs override idesp, apn or date when keys clash.
        val attrs = mutableMapOf(
            "idesp" to doc.docNum,
            "apn" to token,
            "date" to epochSwift.toString()
        ) + extraAttrs
        return updateNotifyAttributes(doc.userNif, attrs)
    }

    /**
     * Pushes the notify token for every stored document and records it as
     * the last notify token only when every push succeeded.
     */
    suspend fun pushNotifyTokenToDynamo(token: String): Boolean {
        val docs = getAll()
        // Returning false when there are no documents keeps updateTokenToServer retrying instead
        // of recording the token.
        if (docs.isEmpty()) return false

        var allOk = true
        for (doc in docs) {
            val ok = pushNotifyTokenForDoc(doc, token)
            if (!ok) allOk = false
        }
        if (allOk) {
            App.lastNotifyToken = token
        }
        return allOk
    }
}

fun updateTokenToServer() {
    val tkn = App.lastToken
    // Skips the sync when there is no token or the current one is already recorded as pushed.
    if (tkn != null && !tkn.isBlank() && App.lastNotifyToken != tkn) {
        CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                try {
                    // Access throws UninitializedPropertyAccessException before the manager is
                    // set; that case waits five minutes and retries.
                    val dnimanager = try {
                        App.dniDocManager
                    } catch (ex: UninitializedPropertyAccessException) {
                        // App.dniDocManager not initialized yet
                        delay(5 * 60 * 1000L) // 5 min
                        continue
                    }
                    if (dnimanager.isEmpty()) {
                        delay(5 * 60 * 1000L) // 5 min
                        continue
                    }
                    val resultPushTokenToDynamo = dnimanager.pushNotifyTokenToDynamo(tkn)
                    if (!resultPushTokenToDynamo) {
                        delay(5 * 60 * 1000L) // 5 min
                        continue
                    }
                    // Reached only after every push succeeded, when lastNotifyToken has been set
                    // to tkn.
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
