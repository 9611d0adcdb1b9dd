package ru.priralor.android.handyclockwidget;

public class WidgetEventList31 extends BaseAppWidget
{
}
