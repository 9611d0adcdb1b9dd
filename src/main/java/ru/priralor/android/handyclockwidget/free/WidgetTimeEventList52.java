/*
 * Adds no code; the behaviour is entirely from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetTimeEventList52 extends BaseAppWidget
{
}
