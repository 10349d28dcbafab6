// Stands in for AndroidX WindowInsetsCompat.Builder; with no platform builder behind it, it keeps the insets it was given.
package compat;

import androidx.core.graphics.Insets;

public class InsetsBuilder {
    public final WindowInsetsSnapshot insets;

    public InsetsBuilder(WindowInsetsSnapshot insets) {
        this.insets = insets;
    }

    public void setInsets(int typeMask, Insets insets) {
    }

    public WindowInsetsSnapshot build() {
        return insets;
    }
}
