// Stands in for AppCompat's AppCompatTextHelper: the font state of one text view.
package widget;

import android.graphics.Typeface;

public class TextHelper {
    public boolean asyncFontPending;
    public Typeface typeface;
    public int style;
}
