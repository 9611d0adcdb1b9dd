/*
 * Adds no code; the widget relies entirely on BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget;

public class WidgetTime41 extends BaseAppWidget
{
}
