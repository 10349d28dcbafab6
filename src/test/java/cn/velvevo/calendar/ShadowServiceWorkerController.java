package cn.velvevo.calendar;

import android.webkit.ServiceWorkerController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import webkit.WebViewProvider;

/** The host's WebView provider gives the process its service-worker controller; Robolectric has none. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return WebViewProvider.profile("Default").serviceWorkers;
    }
}
