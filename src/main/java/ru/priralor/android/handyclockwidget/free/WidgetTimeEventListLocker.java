/*
 * Adds no code; all behaviour is inherited from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget.free;

public class WidgetTimeEventListLocker extends BaseAppWidget
{
}
