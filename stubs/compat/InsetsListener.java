// Stands in for AndroidX OnApplyWindowInsetsListener.
package compat;

import android.view.View;

public interface InsetsListener {
    WindowInsetsSnapshot applyWindowInsets(View view, WindowInsetsSnapshot insets);
}
