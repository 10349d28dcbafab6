package cn.velvevo.calendar;

/**
 * Launcher icon IDs. The round icon is a separate entry from the square one.
 */
public final class R$mipmap {
  public static int ic_launcher = 0x7f0c0000;
  public static int ic_launcher_foreground = 0x7f0c0001;
  public static int ic_launcher_round = 0x7f0c0002;
}
