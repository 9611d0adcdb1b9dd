package ru.priralor.android.handyclockwidget;

public class WidgetTimeEventList53 extends BaseAppWidget
{
}
