package ru.priralor.android.handyclockwidget;

public class WidgetEventList42 extends BaseAppWidget
{
}
