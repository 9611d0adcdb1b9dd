@file:JvmName("WebLoadRefreshServiceKt")

package ru.priralor.android.handyclockwidget.free.webload

const val ACTION_REFRESH = "ru.priralor.android.handyclockwidget.free.webload.action.SERVICE.REFRESH"

/**
 * Intent extra keys; sender and handler must use the same strings.
 */
const val EXTRA_ACCOUNT_ID = "ACCOUNT_ID"
const val EXTRA_DEBUG = "DEBUG"
const val EXTRA_FROM_USER = "FROM_USER"
const val EXTRA_BALANCE_LIST_NAME = "BalanceListName"
const val EXTRA_BALANCE_ID = "BALANCE_ID"
