/*
 * Declares the SQLite schema as constants: SQL type strings and, for each of two tables, its name,
 * column names and integer codes. Each table object holds a COLUMNS array of name/type pairs, and
 * DatabaseHelper.createTable turns that array into a CREATE TABLE statement. Only the names listed
 * in COLUMNS become columns when the database is first created; the other COLUMN_ and code
 * constants are plain values. Both objects implement BaseColumns, so _ID resolves to Android's
 * standard "_id" name.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.provider.BaseColumns

object DBData {
    /**
     * SQLite gives this type INTEGER affinity and ignores the size in parentheses, so the column
     * holds ordinary integers; the (1) does not limit the value.
     */
    internal const val TYPE_DB_BOOLEAN = "INTEGER(1)"
    /**
     * DATETIME is not a native SQLite type; a column declared with it gets NUMERIC affinity.
     */
    internal const val TYPE_DB_DATE_TIME = "DATETIME"

    internal const val TYPE_DB_INT = "INT"
    internal const val TYPE_DB_REAL = "REAL"
    /**
     * Makes _ID an alias for the rowid; AUTOINCREMENT stops SQLite from reusing the ids of deleted
     * rows.
     */
    private const val TYPE_DB_PRIMARY_KEY = "INTEGER PRIMARY KEY AUTOINCREMENT"
    private const val TYPE_DB_EXTERNAL_ID = "INTEGER(7)"
    internal const val TYPE_DB_TEXT = "TEXT"
    private const val TYPE_DB_TEXT_UNIQUE = "TEXT UNIQUE"

    object Account: BaseColumns {
        /**
         * Schema of the account table, as one name/type pair per column in CREATE TABLE order. The
         * initializer can use COLUMN_ constants declared further down because const vals are
         * inlined at compile time, so none is read before it is set.
         */
        val COLUMNS = arrayOf (
            arrayOf (
                BaseColumns._ID,
                TYPE_DB_PRIMARY_KEY
            ),
            arrayOf (
                COLUMN_STATUS,
                TYPE_DB_INT
            ),
            arrayOf (
                COLUMN_NAME,
                TYPE_DB_TEXT
            ),
            arrayOf (
                COLUMN_ERROR_MESSAGE,
                TYPE_DB_TEXT
            ),
            arrayOf (
                COLUMN_TARIF_PLAN,
                TYPE_DB_TEXT
            ),
            arrayOf (
                COLUMN_UPDATE_TIME,
                TYPE_DB_TEXT
            ),
            arrayOf (
                COLUMN_OPTIONS,
                TYPE_DB_TEXT
            ),
            arrayOf (
                COLUMN_ORDER_INDEX,
                TYPE_DB_INT
            ),
            arrayOf (
                COLUMN_PROVIDER_TYPE,
                TYPE_DB_TEXT
            )
        )
        const val TABLE_NAME = "account"
        const val COLUMN_STATUS = "account_status"

        const val NETWORK_STATUS_WIFI = 2
        const val NETWORK_STATUS_3G = 1

        const val COLUMN_NAME = "name"
        const val COLUMN_ERROR_MESSAGE = "account_error_message"
        const val COLUMN_TARIF_PLAN = "tarif_plan"
        const val COLUMN_PROVIDER_TYPE = "account_provider_type"
        const val COLUMN_ORDER_INDEX = "account_order_index"
        const val COLUMN_UPDATE_TIME = "update_time"
        const val COLUMN_OPTIONS = "options"
        /**
         * Eleven balance names, numbered 0 through 10; none is listed in COLUMNS, so createTable
         * does not create them as columns.
         */
        const val COLUMN_BALANCE_0 = "account_balance_0"
        const val COLUMN_BALANCE_1 = "account_balance_1"
        const val COLUMN_BALANCE_2 = "account_balance_2"
        const val COLUMN_BALANCE_3 = "account_balance_3"
        const val COLUMN_BALANCE_4 = "account_balance_4"
        const val COLUMN_BALANCE_5 = "account_balance_5"
        const val COLUMN_BALANCE_6 = "account_balance_6"
        const val COLUMN_BALANCE_7 = "account_balance_7"
        const val COLUMN_BALANCE_8 = "account_balance_8"
        const val COLUMN_BALANCE_9 = "account_balance_9"
        const val COLUMN_BALANCE_10 = "account_balance_10"
        /**
         * Four refresh-interval names, numbered from 1 rather than from 0 like the balance names.
         */
        const val COLUMN_REFRESH_INTERVAL_1 = "account_refresh_interval_1"
        const val COLUMN_REFRESH_INTERVAL_2 = "account_refresh_interval_2"
        const val COLUMN_REFRESH_INTERVAL_3 = "account_refresh_interval_3"
        const val COLUMN_REFRESH_INTERVAL_4 = "account_refresh_interval_4"
        const val COLUMN_PARENT_ACCOUNT_ID = "account_parent_account_id"
        const val COLUMN_SUB_ACCOUNT_ID = "account_sub_account_id"
        const val COLUMN_UPDATE_NETWORK_STATUS = "account_update_network_status"
        const val COLUMN_GROUP = "account_group"

        /**
         * Account status codes come in two blocks, 0 to 4 and 100 to 104; a new code must not
         * reuse a value from either block.
         */
        const val STATUS_NEW = 0

        const val STATUS_UPDATED = 1

        const val STATUS_TO_UPDATE = 2

        const val STATUS_UPDATING = 3

        const val STATUS_EXTERNAL_COMMAND = 4

        const val STATUS_ERROR = 100

        const val STATUS_FATAL_ERROR = 101

        const val STATUS_DELETED = 102

        const val STATUS_PROVIDER_NOT_FOUND = 103

        const val STATUS_VIRTUAL_ACCOUNT = 104
    }

    /**
     * Columns and codes for the balance table; every column name here carries a balance_ prefix,
     * which keeps it distinct from the unprefixed account names such as "name" and "update_time".
     */
    object Balance: BaseColumns {
        /**
         * The "balance" table's columns, with their SQL types. Unqualified names resolve to the
         * Balance columns.
         */
        val COLUMNS = arrayOf(
            arrayOf(
                BaseColumns._ID,
                TYPE_DB_PRIMARY_KEY
            ),
            arrayOf(
                COLUMN_ACCOUNT_ID,
                TYPE_DB_INT
            ),
            arrayOf(
                COLUMN_NAME,
                TYPE_DB_TEXT
            ),
            arrayOf(
                COLUMN_STATUS,
                TYPE_DB_INT
            ),
            arrayOf(
                COLUMN_UNITS,
                TYPE_DB_TEXT
            ),
            arrayOf(
                COLUMN_BALANCE_ID,
                TYPE_DB_TEXT
            ),
            arrayOf(
                COLUMN_COLOR,
                TYPE_DB_TEXT
            ),
            arrayOf(
                COLUMN_FRACTIONAL,
                TYPE_DB_BOOLEAN
            ),
            arrayOf(
                COLUMN_VALUE_DOUBLE,
                TYPE_DB_REAL
            ),
            arrayOf(
                COLUMN_VALUE_STRING,
                TYPE_DB_TEXT
            ),
            arrayOf(
                COLUMN_UPDATE_TIME,
                TYPE_DB_INT
            )
        )
        const val TABLE_NAME = "balance"

        /**
         * Stored as INT with no REFERENCES clause, so SQLite enforces no link to another table.
         */
        const val  COLUMN_ACCOUNT_ID = "balance_account_id"
        const val COLUMN_NAME = "balance_name"
        const val COLUMN_STATUS = "balance_status"
        const val COLUMN_UNITS = "balance_units"
        const val COLUMN_UNITS_ORIENTATION = "balance_units_orientation"
        const val COLUMN_BALANCE_ID = "balance_id"
        const val COLUMN_COLOR = "balance_color"
        const val COLUMN_FRACTIONAL = "balance_fractional"
        const val COLUMN_FORMAT = "balance_format"
        const val COLUMN_VALUE_DOUBLE = "balance_value_double"
        const val COLUMN_VALUE_STRING = "balance_value_string"
        const val COLUMN_UPDATE_TIME = "balance_update_time"

        /**
         * STATUS_NEW and STATUS_UPDATED have the same values as the account codes of the same
         * names, so a bare value does not show which table it belongs to.
         */
        const val STATUS_NEW = 0

        const val STATUS_UPDATED = 1

        const val STATUS_OLD = 2

        const val COLOR_DEFAULT = 0

        const val COLOR_RED = 1

        const val COLOR_GREEN = 2

        const val COLOR_BLUE = 3

        const val COLOR_MAGENTA = 4

        /**
         * Prefixes for the numbered delta names: appending 3 to COLUMN_DELTA_PLUS_ gives
         * "balance_delta_plus_3", the same string as COLUMN_DELTA_PLUS_3, so a name can be built
         * from an index from 1 to 7.
         */
        const val COLUMN_DELTA_PLUS_ = "balance_delta_plus_"
        const val COLUMN_DELTA_MINUS_ = "balance_delta_minus_"
        const val COLUMN_DELTA_PLUS_1 = "balance_delta_plus_1"
        const val COLUMN_DELTA_PLUS_2 = "balance_delta_plus_2"
        const val COLUMN_DELTA_PLUS_3 = "balance_delta_plus_3"
        const val COLUMN_DELTA_PLUS_4 = "balance_delta_plus_4"
        const val COLUMN_DELTA_PLUS_5 = "balance_delta_plus_5"
        const val COLUMN_DELTA_PLUS_6 = "balance_delta_plus_6"
        const val COLUMN_DELTA_PLUS_7 = "balance_delta_plus_7"
        const val COLUMN_DELTA_MINUS_1 = "balance_delta_minus_1"
        const val COLUMN_DELTA_MINUS_2 = "balance_delta_minus_2"
        const val COLUMN_DELTA_MINUS_3 = "balance_delta_minus_3"
        const val COLUMN_DELTA_MINUS_4 = "balance_delta_minus_4"
        const val COLUMN_DELTA_MINUS_5 = "balance_delta_minus_5"
        const val COLUMN_DELTA_MINUS_6 = "balance_delta_minus_6"
        const val COLUMN_DELTA_MINUS_7 = "balance_delta_minus_7"


        const val TYPE_DOUBLE = 0
        const val TYPE_TEXT = 1
        const val TYPE_DATE = 2

        const val UNITS_ORIENTATION_RIGHT = 0
        const val UNITS_ORIENTATION_LEFT = 1
    }
}
