// Stands in for AppCompat's runnable that sets a text view's typeface.
package widget;

import android.graphics.Typeface;
import android.widget.TextView;

public final class TypefaceSetter implements Runnable {
    public final TextView view;
    public final Typeface typeface;
    public final int style;

    public TypefaceSetter(TextView view, Typeface typeface, int style) {
        this.view = view;
        this.typeface = typeface;
        this.style = style;
    }

    @Override
    public void run() {
        view.setTypeface(typeface, style);
    }
}
