/*
 * Cancellation check for a running update that reports through IOException. Cancellation of the
 * request becomes "Cancelled update.", and more than 600000 ms since startedAt becomes "Update
 * timed out.". startedAt must be a SystemClock.elapsedRealtime value, since it is compared against
 * that clock.
 */
package app.bridge;

import android.os.SystemClock;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

import java.io.IOException;

public final class UpdateWaitTask implements CancellationCheck {
    public final CalendarUpdaterPlugin plugin;
    public final SignInState request;
    public final long startedAt;

    public UpdateWaitTask(CalendarUpdaterPlugin plugin, SignInState request, long startedAt) {
        this.plugin = plugin;
        this.request = request;
        this.startedAt = startedAt;
    }

    @Override
    public void checkCancelled() throws IOException {
        try {
            plugin.checkNotCancelled(request);
        } catch (UpdateException error) {
            throw new IOException("Cancelled update.");
        }
        if (SystemClock.elapsedRealtime() - startedAt > 600000L) {
            throw new IOException("Update timed out.");
        }
    }
}
