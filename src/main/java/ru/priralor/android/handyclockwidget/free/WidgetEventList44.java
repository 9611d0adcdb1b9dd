/*
 * Adds no code; this widget inherits all behaviour from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetEventList44 extends BaseAppWidget
{
}
