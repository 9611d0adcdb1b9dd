package ru.priralor.android.handyclockwidget;

public class WidgetEventList52 extends BaseAppWidget
{
}
