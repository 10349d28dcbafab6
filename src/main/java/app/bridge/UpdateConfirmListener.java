/*
 * Handles a click on the update dialog. Before running the confirm action, it checks that the call
 * is not cancelled and that isUrlTrusted still returns true. Any exception, including the origin
 * denial, goes to failUpdate with UPDATE_CANCELLED as the fallback code. The which argument is
 * ignored.
 */
package app.bridge;

import android.content.DialogInterface;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
  public final CalendarUpdaterPlugin plugin;
  public final SignInState call;
  public final Runnable onConfirm;

  public UpdateConfirmListener(CalendarUpdaterPlugin plugin, SignInState call, Runnable onConfirm) {
    this.plugin = plugin;
    this.call = call;
    this.onConfirm = onConfirm;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    try {
      plugin.checkNotCancelled(call);
      if (!plugin.isUrlTrusted()) {
        throw new UpdateException("UPDATE_ORIGIN_DENIED");
      }
      onConfirm.run();
    } catch (Exception error) {
      plugin.failUpdate(call, error, "UPDATE_CANCELLED");
    }
  }
}
