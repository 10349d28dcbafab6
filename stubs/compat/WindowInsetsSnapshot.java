// Stands in for AndroidX WindowInsetsCompat: impl answers for the insets.
package compat;

public class WindowInsetsSnapshot {
    public final WindowInsetsImpl impl;

    public WindowInsetsSnapshot(WindowInsetsImpl impl) {
        this.impl = impl;
    }
}
