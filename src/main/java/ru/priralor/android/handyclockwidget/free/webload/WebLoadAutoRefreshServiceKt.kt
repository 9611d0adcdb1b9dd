@file:JvmName("WebLoadAutoRefreshServiceKt")

package ru.priralor.android.handyclockwidget.free.webload

/**
 * Both services send this action, but the image service never checks it.
 */
const val ACTION_AUTO_REFRESH = "ru.priralor.android.handyclockwidget.free.webload.action.SERVICE.REFRESH"
