/*
 * Holds the settings that shape a text layout: paint, text direction, break strategy and
 * hyphenation frequency. It can be built from platform PrecomputedText.Params or from separate
 * values. Equality compares the paint attribute by attribute rather than by identity, so two
 * distinct paints with the same settings count as equal. hashCode uses a subset of those
 * attributes to stay consistent with equals. toString prints the same values for debugging.
 */
package core.text;

import android.graphics.Paint;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final TextPaint paint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    /**
     * PrecomputedText.Params exists only from API 28, so this constructor can only be reached
     * there.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    /**
     * Values are stored as given. paint must be non-null, because equals, hashCode and toString
     * all dereference it.
     */
    public TextLayoutParams(TextPaint paint, TextDirectionHeuristic textDirection,
            int breakStrategy, int hyphenationFrequency) {
        // On API 29+ platform params are built from the arguments; the result is discarded.
        if (Build.VERSION.SDK_INT >= 29) {
            new PrecomputedText.Params.Builder(paint)
                    .setBreakStrategy(breakStrategy)
                    .setHyphenationFrequency(hyphenationFrequency)
                    .setTextDirection(textDirection)
                    .build();
        }
        this.paint = paint;
        this.textDirection = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams that = (TextLayoutParams) other;
        // The cheap int fields are compared first, so most mismatches return before any paint
        // getter runs.
        if (breakStrategy != that.breakStrategy || hyphenationFrequency != that.hyphenationFrequency) {
            return false;
        }
        Paint left = paint;
        Paint right = that.paint;
        // Typeface may be null, hence the explicit null branch. textDirection is compared by
        // reference, so it works when both sides use the same shared heuristic instance.
        return left.getTextSize() == right.getTextSize()
                && left.getTextScaleX() == right.getTextScaleX()
                && left.getTextSkewX() == right.getTextSkewX()
                && left.getLetterSpacing() == right.getLetterSpacing()
                && TextUtils.equals(
                        left.getFontFeatureSettings(), right.getFontFeatureSettings())
                && left.getFlags() == right.getFlags()
                && left.isElegantTextHeight() == right.isElegantTextHeight()
                && left.getTextLocales().equals(right.getTextLocales())
                && (left.getTypeface() == null
                        ? right.getTypeface() == null
                        : left.getTypeface().equals(right.getTypeface()))
                && textDirection == that.textDirection;
    }

    @Override
    public final int hashCode() {
        // Font feature settings are checked in equals but left out here. Equal objects therefore
        // still hash alike, and unequal ones may collide.
        Object[] values =
                new Object[] {
                        paint.getTextSize(),
                        paint.getTextScaleX(),
                        paint.getTextSkewX(),
                        paint.getLetterSpacing(),
                        paint.getFlags(),
                        paint.getTextLocales(),
                        paint.getTypeface(),
                        paint.isElegantTextHeight(),
                        textDirection,
                        breakStrategy,
                        hyphenationFrequency
                };
        return Objects.hash(values);
    }

    @Override
    public final String toString() {
        StringBuilder sbRet = new StringBuilder("{");
        sbRet.append("textSize=" + paint.getTextSize());
        sbRet.append(", textScaleX=" + paint.getTextScaleX());
        sbRet.append(", textSkewX=" + paint.getTextSkewX());
        sbRet.append(", letterSpacing=" + paint.getLetterSpacing());
        sbRet.append(", elegantTextHeight=" + paint.isElegantTextHeight());
        sbRet.append(", textLocale=" + paint.getTextLocales());
        sbRet.append(", typeface=" + paint.getTypeface());
        // getFontVariationSettings exists only from API 26. It appears only in this string and
        // plays no part in equals or hashCode.
        if (Build.VERSION.SDK_INT >= 26) {
            sbRet.append(", variationSettings=" + paint.getFontVariationSettings());
        }
        sbRet.append(", textDir=" + textDirection);
        sbRet.append(", breakStrategy=" + breakStrategy);
        sbRet.append(", hyphenationFrequency=" + hyphenationFrequency);
        sbRet.append("}");
        return sbRet.toString();
    }
}
