/*
 * Opens the WebLoad.db database through SQLiteOpenHelper and, on first creation, builds the
 * account and balance tables from the column arrays in DBData. createTable is the only code here
 * that generates DDL.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler

import java.io.File

class DatabaseHelper(private val mHandler: Handler, context: Context?) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {


    companion object {
        private const val DATABASE_VERSION = 1

        private const val DATABASE_NAME = "WebLoad.db"

        private const val ALTER_TABLE = "ALTER TABLE "

        private const val ADD = " ADD "

    }



    /**
     * SQLiteOpenHelper calls this only when the database is first created.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(createTable(DBData.Account.TABLE_NAME, DBData.Account.COLUMNS))
        database.execSQL(createTable(DBData.Balance.TABLE_NAME, DBData.Balance.COLUMNS))

    }

    /**
     * Joins each row's first entry (name) and second entry (type). For "t" with
     * [["_id","INT"],["x","TEXT"]] it returns "CREATE TABLE t (_id INT, x TEXT);". A null name, a
     * null array or an empty array throws IllegalArgumentException, and a row with fewer than two
     * entries throws an index error.
     */
    private fun createTable(
        tableName: String?, columns: Array<Array<String>>?): String {
        if (tableName != null && columns != null) {
            val count = columns.size
            if (count != 0) {
                val stringBuilder = StringBuilder("CREATE TABLE ")
                stringBuilder.append(tableName)
                stringBuilder.append(" (")
                for (i in 0 until count) {
                    if (i > 0) {
                        stringBuilder.append(", ")
                    }
                    stringBuilder.append(columns[i][0]).append(' ').append(columns[i][1])
                }
                stringBuilder.append(");")
                return stringBuilder.toString()
            }
        }
        throw IllegalArgumentException("Invalid parameters for creating table $tableName")
    }


    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {


    }


    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws when the stored version is
     * higher than DATABASE_VERSION.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        db.version = oldVersion
    }



    /**
     * Any exception is printed and then ignored, so the caller continues past a failed statement.
     */
    private fun executeCatchedSQL(database: SQLiteDatabase, query: String) {

        try {
            database.execSQL(query)
        } catch (e: Exception) {
            e.printStackTrace()


        }

    }


    /**
     * Deletes children before their parent, because File.delete cannot remove a non-empty
     * directory; the boolean result of delete is ignored.
     */
    private fun deleteFileOrDir(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteFileOrDir(child)

        fileOrDirectory.delete()
    }






}
