package cn.velvevo.calendar;

/**
 * String resource IDs for the app, the notebook_compat screens and the widget labels. The numbers
 * are assigned when resources are packaged and shift when entries are added, so never persist them
 * or pass them between builds.
 */
public final class R$string {
  public static int app_name = 0x7f0e001c;
  public static int custom_url_scheme = 0x7f0e0025;
  public static int notebook_compat_certificate_error = 0x7f0e002a;
  public static int notebook_compat_close = 0x7f0e002b;
  public static int notebook_compat_https_required = 0x7f0e002c;
  public static int notebook_compat_load_failed = 0x7f0e002d;
  public static int notebook_compat_loading = 0x7f0e002e;
  public static int notebook_compat_refresh = 0x7f0e002f;
  public static int notebook_compat_title = 0x7f0e0030;
  public static int notebook_compat_unavailable = 0x7f0e0031;
  public static int package_name = 0x7f0e0032;
  public static int title_activity_main = 0x7f0e0035;
  public static int widget_horizon = 0x7f0e0036;
  public static int widget_horizon_chart_description = 0x7f0e0037;
  public static int widget_ji_label = 0x7f0e0038;
  public static int widget_month = 0x7f0e0039;
  public static int widget_sky = 0x7f0e003a;
  public static int widget_sky_chart_description = 0x7f0e003b;
  public static int widget_sky_placeholder = 0x7f0e003c;
  public static int widget_today = 0x7f0e003d;
  public static int widget_yi_label = 0x7f0e003e;
}
