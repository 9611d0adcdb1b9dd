package ru.priralor.android.handyclockwidget.free

/**
 * Private to this file; -1 lies outside any zero-based index range.
 */
private const val NOT_FOUND = -1
