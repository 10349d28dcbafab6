package app.download;

import app.bridge.ProgressListener;
import app.bridge.SignInState;
import app.bridge.UpdateMetadata;

import cn.velvevo.calendar.CalendarUpdaterPlugin;

/**
 * Records the bytes written so far and reports them to the page as "downloading" progress.
 */
public final class DownloadProgressListener implements ProgressListener {
    public final CalendarUpdaterPlugin plugin;
    public final long[] totalWritten;
    public final UpdateMetadata metadata;

    public DownloadProgressListener(CalendarUpdaterPlugin plugin, long[] totalWritten, UpdateMetadata metadata, SignInState state) {
        this.plugin = plugin;
        this.totalWritten = totalWritten;
        this.metadata = metadata;
    }

    @Override
    public void onProgress(long writtenBytes) {
        totalWritten[0] = writtenBytes;
        plugin.sendProgress(writtenBytes, metadata.size, "downloading");
    }
}
