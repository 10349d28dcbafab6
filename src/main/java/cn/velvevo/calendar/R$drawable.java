package cn.velvevo.calendar;

/**
 * Drawable resource IDs. ic_stat_calendar is the small icon that ReminderReceiver puts on reminder
 * notifications.
 */
public final class R$drawable {
  public static int calendar_widget_background = 0x7f070058;
  public static int calendar_widget_today_chip = 0x7f070059;
  public static int ic_calendar_foreground = 0x7f07005c;
  public static int ic_launcher_background = 0x7f070063;
  public static int ic_launcher_foreground = 0x7f070064;
  public static int ic_stat_calendar = 0x7f070065;
  public static int launch_blank = 0x7f070067;
  public static int splash = 0x7f070075;
}
