/*
 * Empty app widget provider; all behaviour comes from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetTime41 extends BaseAppWidget {}
