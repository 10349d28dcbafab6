package layouts;

import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.Map;

/**
 * Android 12 responsive widget layouts, kept apart so older releases never load the constructor.
 */
public final class ResponsiveLayouts {
    public static RemoteViews fromSizeMap(Map<SizeF, RemoteViews> views) {
        return new RemoteViews(views);
    }
}
