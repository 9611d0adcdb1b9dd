/*
 * Adds no code; this widget relies on BaseAppWidget throughout.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetTimeEventList53 extends BaseAppWidget
{
}
