// Stands in for AndroidX WindowInsetsCompat.Impl.
package compat;

import androidx.core.graphics.Insets;

public abstract class WindowInsetsImpl {
    public abstract Insets getInsets(int typeMask);

    public abstract boolean isVisible(int typeMask);
}
