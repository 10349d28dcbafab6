// Stands in for Capacitor's PermissionListener: receives whether a permission was granted.
package app.plugin.task;

public interface PermissionListener {
    void onPermissionResult(Boolean granted);
}
