/*
 * Ignores every broadcast except the REFRESH_WIDGET action. For that action, goAsync() keeps the
 * broadcast alive while CalendarWidgetProvider updates the widgets in the background.
 */
package cn.velvevo.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.CalendarWidgetProvider;

public final class CalendarWidgetProvider$Refresh extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (intent == null || !"cn.velvevo.calendar.REFRESH_WIDGET".equals(intent.getAction())) return;
    CalendarWidgetProvider.updateInBackground(context, goAsync());
  }
}
