package cn.velvevo.calendar;

/**
 * XML resource IDs, including the widget provider configurations and the file path configurations.
 */
public final class R$xml {
  public static int calendar_widget_horizon = 0x7f110000;
  public static int calendar_widget_month = 0x7f110001;
  public static int calendar_widget_sky = 0x7f110002;
  public static int calendar_widget_today = 0x7f110003;
  public static int config = 0x7f110004;
  public static int file_paths = 0x7f110005;
  public static int updater_file_paths = 0x7f110007;
}
