package ru.priralor.android.handyclockwidget;

public class WidgetTimeEventList42 extends BaseAppWidget
{
}
