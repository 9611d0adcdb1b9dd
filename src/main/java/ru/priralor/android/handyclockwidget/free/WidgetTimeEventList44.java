/*
 * Adds no code; this widget inherits everything from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetTimeEventList44 extends BaseAppWidget
{
}
