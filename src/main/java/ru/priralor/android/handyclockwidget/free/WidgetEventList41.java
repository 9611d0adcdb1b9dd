package ru.priralor.android.handyclockwidget;

public class WidgetEventList41 extends BaseAppWidget
{
}
