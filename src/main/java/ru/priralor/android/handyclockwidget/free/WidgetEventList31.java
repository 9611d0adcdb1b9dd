/*
 * Adds no code; this widget inherits everything from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetEventList31 extends BaseAppWidget
{
}
