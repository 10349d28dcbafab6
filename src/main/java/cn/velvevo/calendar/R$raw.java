package cn.velvevo.calendar;

/**
 * Raw resource ID. Refer to it by this field, never by its number.
 */
public final class R$raw {
  public static int calendar_resource_keep = 0x7f0d0000;
}
