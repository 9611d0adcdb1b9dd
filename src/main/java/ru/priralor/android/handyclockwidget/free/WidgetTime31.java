package ru.priralor.android.handyclockwidget;

public class WidgetTime31 extends BaseAppWidget
{
}
