package ru.priralor.android.handyclockwidget;

public class WidgetEventList44 extends BaseAppWidget
{
}
