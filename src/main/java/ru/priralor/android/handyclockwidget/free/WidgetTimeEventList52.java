package ru.priralor.android.handyclockwidget;

public class WidgetTimeEventList52 extends BaseAppWidget
{
}
