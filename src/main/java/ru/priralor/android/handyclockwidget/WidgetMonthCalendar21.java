/*
 * Adds no code; this widget inherits all behaviour from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget;

public class WidgetMonthCalendar21 extends BaseAppWidget
{
}
