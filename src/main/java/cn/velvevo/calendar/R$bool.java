package cn.velvevo.calendar;

/**
 * Resource ID for a boolean value. Look it up through this field; the number changes whenever the
 * resource table is rebuilt.
 */
public final class R$bool {
  public static int calendarLaunchLightBars = 0x7f040002;
}
