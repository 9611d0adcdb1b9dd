package ru.priralor.android.handyclockwidget;

public class WidgetTimeEventList44 extends BaseAppWidget
{
}
