/*
 * Turns cancelling the update dialog into a failed update for the given request, using the code
 * UPDATE_CANCELLED both in the exception and as the reported code.
 */
package app.bridge;

import android.content.DialogInterface;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final CalendarUpdaterPlugin plugin;
    public final SignInState request;

    public UpdateCancelListener(CalendarUpdaterPlugin plugin, SignInState request) {
        this.plugin = plugin;
        this.request = request;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        plugin.failUpdate(request, new UpdateException("UPDATE_CANCELLED"), "UPDATE_CANCELLED");
    }
}
