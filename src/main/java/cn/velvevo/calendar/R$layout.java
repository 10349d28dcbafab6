package cn.velvevo.calendar;

/**
 * Layout resource IDs for the main activity and the four widget sizes.
 */
public final class R$layout {
  public static int activity_main = 0x7f0b001c;
  public static int calendar_widget_horizon = 0x7f0b001f;
  public static int calendar_widget_month = 0x7f0b0020;
  public static int calendar_widget_sky = 0x7f0b0021;
  public static int calendar_widget_today = 0x7f0b0022;
  public static int calendar_widget_week = 0x7f0b0023;
}
