/*
 * Adds no code; this widget relies entirely on BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetTime31 extends BaseAppWidget
{
}
