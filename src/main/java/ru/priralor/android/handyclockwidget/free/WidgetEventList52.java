/*
 * Adds no code; the behaviour is inherited from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetEventList52 extends BaseAppWidget
{
}
