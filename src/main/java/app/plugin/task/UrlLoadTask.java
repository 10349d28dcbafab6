/*
 * Loads bridge.appUrl through bridge.k.loadUrl when run; both mode branches do the same thing, so
 * mode does not change the behavior.
 */
package app.plugin.task;

import com.getcapacitor.Bridge;

public final class UrlLoadTask implements Runnable
{
    public final int mode;
    public final Bridge bridge;

    public UrlLoadTask(Bridge bridge, int mode)
    {
        this.mode = mode;
        this.bridge = bridge;
    }

    public void run()
    {
        switch (mode)
        {
        case 0:
            bridge.k.loadUrl(bridge.appUrl);
            return;
        default:
            bridge.k.loadUrl(bridge.appUrl);
            return;
        }
    }
}
