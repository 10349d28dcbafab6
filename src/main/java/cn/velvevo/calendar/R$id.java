package cn.velvevo.calendar;

/**
 * View IDs used in the widget layouts. widget_cell_0 to widget_cell_6 happen to be consecutive,
 * but code should refer to each one by name rather than add an offset to the first.
 */
public final class R$id {
  public static int widget_caption = 0x7f0800c8;
  public static int widget_cell_0 = 0x7f0800c9;
  public static int widget_cell_1 = 0x7f0800ca;
  public static int widget_cell_2 = 0x7f0800cb;
  public static int widget_cell_3 = 0x7f0800cc;
  public static int widget_cell_4 = 0x7f0800cd;
  public static int widget_cell_5 = 0x7f0800ce;
  public static int widget_cell_6 = 0x7f0800cf;
  public static int widget_chart = 0x7f0800d0;
  public static int widget_day = 0x7f0800d1;
  public static int widget_empty = 0x7f0800d2;
  public static int widget_header = 0x7f0800d3;
  public static int widget_ji = 0x7f0800d4;
  public static int widget_ji_row = 0x7f0800d5;
  public static int widget_month_grid = 0x7f0800d6;
  public static int widget_moon = 0x7f0800d7;
  public static int widget_occasion = 0x7f0800d8;
  public static int widget_root = 0x7f0800d9;
  public static int widget_subtitle = 0x7f0800da;
  public static int widget_yi = 0x7f0800db;
  public static int widget_yi_row = 0x7f0800dc;
}
