/*
 * Adds no code; the widget's behaviour comes entirely from BaseAppWidget.
 */
package ru.priralor.android.handyclockwidget;

public class WidgetDateEventList41 extends BaseAppWidget {
}
