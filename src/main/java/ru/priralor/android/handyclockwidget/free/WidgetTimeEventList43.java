package ru.priralor.android.handyclockwidget;

public class WidgetTimeEventList43 extends BaseAppWidget
{
}
