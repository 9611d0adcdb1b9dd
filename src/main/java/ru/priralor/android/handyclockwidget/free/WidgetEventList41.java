/*
 * Adds no code; all behaviour comes from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetEventList41 extends BaseAppWidget
{
}
