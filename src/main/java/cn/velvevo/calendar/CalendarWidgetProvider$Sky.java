package cn.velvevo.calendar;

import cn.velvevo.calendar.CalendarWidgetProvider;

/**
 * Adds nothing; this variant keeps CalendarWidgetProvider's behaviour unchanged.
 */
public final class CalendarWidgetProvider$Sky extends CalendarWidgetProvider {}
