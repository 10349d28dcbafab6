package cn.velvevo.calendar;

/**
 * Style resource IDs for the app themes and the widget item styles.
 */
public final class R$style {
  public static int AppTheme = 0x7f0f0005;
  public static int AppTheme_NoActionBar = 0x7f0f0006;
  public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  public static int CalendarWidgetActivityItems = 0x7f0f00ab;
  public static int CalendarWidgetCell = 0x7f0f00ac;
}
