/*
 * A widget provider variant that takes all its behavior from CalendarWidgetProvider.
 */
package cn.velvevo.calendar;

import app.bridge.CalendarWidgetProvider;

public final class CalendarWidgetProvider$Horizon extends CalendarWidgetProvider {}
