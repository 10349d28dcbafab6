package cn.velvevo.calendar;

/**
 * Color resource IDs used by the launcher, the app theme and the widgets. Never store these
 * numbers, because they can change between builds. Pass them to a Context or RemoteViews color
 * lookup.
 */
public final class R$color {
  public static int calendarLaunchNeutral = 0x7f05002d;
  public static int calendarPaper = 0x7f05002e;
  public static int colorAccent = 0x7f050031;
  public static int colorPrimary = 0x7f050032;
  public static int colorPrimaryDark = 0x7f050033;
  public static int ic_launcher_background = 0x7f05003e;
  public static int widget_accent = 0x7f050063;
  public static int widget_background = 0x7f050064;
  public static int widget_border = 0x7f050065;
  public static int widget_caution = 0x7f050066;
  public static int widget_disc_dark = 0x7f050067;
  public static int widget_highlight = 0x7f050068;
  public static int widget_highlight_text = 0x7f050069;
  public static int widget_secondary = 0x7f05006a;
  public static int widget_text = 0x7f05006b;
}
