// Stands in for AndroidX ActivityResultCallback: receives an activity's result.
package result;

public interface ResultCallback {
    void onBrowserClosed(Object result);
}
