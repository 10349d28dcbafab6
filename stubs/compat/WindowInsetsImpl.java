// Stands in for AndroidX WindowInsetsCompat.Impl.
package compat;

import graphics.EdgeInsets;

public abstract class WindowInsetsImpl {
    public abstract EdgeInsets getInsets(int typeMask);

    public abstract boolean isVisible(int typeMask);
}
