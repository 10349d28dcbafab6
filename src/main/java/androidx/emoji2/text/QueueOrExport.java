package androidx.emoji2.text;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Two classes merged under one name. As Cordova's native-to-page message queue: {@code a} the
 * queued messages, {@code b} the bridge modes, {@code c} the active mode. As a pending image
 * export: {@code a} the call, {@code b} a fresh export directory under the cache, {@code c} the
 * file in it.
 */
public final class QueueOrExport {
    public Object a;
    public Object b;
    public Object c;

    public QueueOrExport() {
        this.a = new LinkedList<>();
        this.b = new ArrayList<>();
    }

    public QueueOrExport(Object call, File cacheDir, String fileName) {
        this.a = call;
        this.b = new File(cacheDir, "export-" + UUID.randomUUID());
        this.c = new File((File) this.b, fileName);
    }
}
