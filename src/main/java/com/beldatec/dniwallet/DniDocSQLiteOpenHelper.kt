/*
 * Creates the single dniwallet table of saved documents keyed by DOCNUM; on any schema version
 * change it drops and recreates that table, so stored rows are lost on upgrade.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DniDocSQLiteOpenHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        val statement = "CREATE TABLE dniwallet (DOCNUM TEXT PRIMARY KEY,NFCTYPE INTEGER,USERNAME TEXT,USERNIF TEXT,CERTNUM TEXT,EXPDATE INTEGER,STATE INTEGER);"
        db.execSQL(statement)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Existing rows are discarded here, and onCreate then rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS dniwallet")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "dniwallet.db"
    }
}
