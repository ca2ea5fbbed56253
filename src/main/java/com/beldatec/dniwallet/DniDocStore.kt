/*
 * Stores and reads document records in the dniwallet table through DniDocSQLiteOpenHelper. Each
 * method opens its own database handle and closes it in a finally block, so calls share no open
 * connection or cursor. add goes through save, which updates the row when the DOCNUM already
 * exists and inserts one otherwise. delete goes through deleteDocNum. getAll maps every row back
 * to a DniDoc, and has reports whether a DOCNUM is present.
 */
package com.beldatec.dniwallet

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

class DniDocStore(context: Context) {

    private val helper = DniDocSQLiteOpenHelper(context)

    fun add(doc: DniDoc) {
        save(doc)
    }

    fun delete(doc: DniDoc) {
        deleteDocNum(doc.docNum)
    }

    fun deleteDocNum(docNum: String) {
        val db = helper.writableDatabase
        try {
            // Because DOCNUM is the primary key, this removes at most one row; an unknown number
            // deletes nothing and raises no error.
            db.delete("dniwallet", "DOCNUM = ?", arrayOf(docNum))
        } finally {
            db.close()
        }
    }

    fun getAll(): List<DniDoc> {
        val docs = mutableListOf<DniDoc>()
        val db = helper.readableDatabase
        var cursor: Cursor? = null

        try {
            // All-null arguments select every column and row with no ordering, so the list comes
            // back in whatever order SQLite returns.
            cursor = db.query("dniwallet", null, null, null, null, null, null)
            while (cursor.moveToNext()) {
                val docNum = cursor.getString(cursor.getColumnIndexOrThrow("DOCNUM"))
                val docType = cursor.getInt(cursor.getColumnIndexOrThrow("NFCTYPE"))
                val userName = cursor.getString(cursor.getColumnIndexOrThrow("USERNAME"))
                val idNum = cursor.getString(cursor.getColumnIndexOrThrow("USERNIF"))
                val certNum = cursor.getString(cursor.getColumnIndexOrThrow("CERTNUM"))
                val expDate = cursor.getInt(cursor.getColumnIndexOrThrow("EXPDATE"))
                val state = cursor.getInt(cursor.getColumnIndexOrThrow("STATE"))

                val doc = DniDoc(
                    docNum = docNum,
                    docType = docType,
                    userName = userName,
                    userNif = idNum,
                    certNum = certNum,
                    expDate = expDate,
                    state = state
                )
                docs.add(doc)
            }
        } finally {
            // cursor is still null if query threw, hence the safe call before the database is
            // closed.
            cursor?.close()
            db.close()
        }

        return docs
    }

    fun has(docNum: String): Boolean {
        val db = helper.readableDatabase
        var cursor: Cursor? = null

        try {
            cursor = db.query(
                "dniwallet",
                arrayOf("DOCNUM"),
                "DOCNUM = ?",
                arrayOf(docNum),
                null, null, null
            )
            // Only the row count matters here; the finally block still closes the cursor and
            // database after this return.
            return cursor.count > 0
        } finally {
            cursor?.close()
            db.close()
        }
    }

    fun save(doc: DniDoc) {
        val docNum = doc.docNum
        val db = helper.writableDatabase

        try {
            val cursor = db.query(
                "dniwallet",
                arrayOf("DOCNUM"),
                "DOCNUM = ?",
                arrayOf(docNum),
                null, null, null
            )
            // This check decides between update and insert, because a plain insert of a repeated
            // document would be rejected by the DOCNUM primary key.
            val exists = cursor.count > 0
            cursor.close()

            val values = ContentValues().apply {
                put("DOCNUM", doc.docNum)
                put("NFCTYPE", doc.docType)
                put("USERNAME", doc.userName)
                put("USERNIF", doc.userNif)
                put("CERTNUM", doc.certNum)
                put("EXPDATE", doc.expDate)
                put("STATE", doc.state)
            }

            if (exists) {
                db.update("dniwallet", values, "DOCNUM = ?", arrayOf(docNum))
            } else {
                db.insert("dniwallet", null, values)
            }
        } finally {
            db.close()
        }
    }
}
