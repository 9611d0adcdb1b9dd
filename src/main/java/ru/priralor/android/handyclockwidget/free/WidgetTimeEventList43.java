/*
 * Adds no code; the widget's behaviour comes from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetTimeEventList43 extends BaseAppWidget
{
}
