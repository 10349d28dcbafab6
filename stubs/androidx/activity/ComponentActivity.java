// Stand-in for AndroidX ComponentActivity: the retained non-configuration object, the
// back dispatcher and the result registry that delivers activity and permission results by request
// code.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import result.ActivityResult;

public class ComponentActivity extends Activity {
    /** Lifecycle observers. */
    public final Lifecycle b = new Lifecycle();
    /** The back dispatcher, made on first use. */
    public final Lazy s = new Lazy();
    private final Map<Integer, Consumer<ActivityResult>> results = new HashMap<>();
    private int nextRequestCode = 0x10000;

    /** LifecycleRegistry: keeps the observers added to it. */
    public static final class Lifecycle {
        public final List<Object> observers = new ArrayList<>();

        public void a(Object observer) {
            observers.add(observer);
        }
    }

    /** Lazy holder of the back dispatcher. */
    public final class Lazy {
        private OnBackPressedDispatcher dispatcher;

        public synchronized Object a() {
            if (dispatcher == null) {
                dispatcher = new OnBackPressedDispatcher(ComponentActivity.super::onBackPressed);
            }
            return dispatcher;
        }
    }

    /** The activity's own object to keep across a configuration change; none by default. */
    public Object h() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        Object custom = h();
        if (custom == null) {
            return null;
        }
        NonConfigurationInstances instances = new NonConfigurationInstances();
        instances.a = custom;
        return instances;
    }

    @Override
    public void onBackPressed() {
        ((OnBackPressedDispatcher) s.a()).onBackPressed();
    }

    /** Starts an activity for a result; callback gets the result on the main thread. */
    public final void launchForResult(Intent intent, Consumer<ActivityResult> callback) {
        runOnUiThread(() -> startActivityForResult(intent, register(callback)));
    }

    /** Asks the user for permissions; callback runs on the main thread once they answer. */
    public final void launchPermissionRequest(String[] permissions, Consumer<ActivityResult> callback) {
        runOnUiThread(() -> requestPermissions(permissions, register(callback)));
    }

    private synchronized int register(Consumer<ActivityResult> callback) {
        int requestCode = nextRequestCode++;
        results.put(requestCode, callback);
        return requestCode;
    }

    private synchronized Consumer<ActivityResult> take(int requestCode) {
        return results.remove(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Consumer<ActivityResult> callback = take(requestCode);
        if (callback != null) {
            callback.accept(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Consumer<ActivityResult> callback = take(requestCode);
        if (callback != null) {
            Intent data = new Intent()
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                    .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grantResults);
            callback.accept(new ActivityResult(RESULT_OK, data));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
