/*
 * A raw Predicate whose test depends on kind: 0 checks a String's scheme handling using a Context
 * arg, and any other kind checks RectF overlap with arg.
 */
package app.bridge;

import android.content.Context;
import android.graphics.RectF;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final Object arg;
    public final int kind;

    public FilterPredicate(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public boolean test(Object obj) {
        switch (kind) {
            case 0:
                // False only when both the https and the http checks return true.
                return !AppHelpers.isSchemeHandledBy(((Context) arg), (String) obj, "https") || !AppHelpers.isSchemeHandledBy(((Context) arg), (String) obj, "http");
            default:
                return RectF.intersects((RectF) obj, (RectF) arg);
        }
    }
}
