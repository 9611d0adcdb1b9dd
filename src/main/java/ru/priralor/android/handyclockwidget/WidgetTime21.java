/*
 * Adds no code; all behaviour is inherited from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget;

public class WidgetTime21 extends BaseAppWidget
{
}
