/*
 * Adds no code; the widget relies entirely on BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetEventList42 extends BaseAppWidget
{
}
