/*
 * Predicate matching one fixed int. Both switch branches compare against the same constant, so
 * kind never changes the result.
 */
package util.functional;

import java.util.function.IntPredicate;

public final class ConstantMatcher implements IntPredicate {
    public final int kind;

    public ConstantMatcher(int i) {
        this.kind = i;
    }

    @Override
    public final boolean test(int i) {
        switch (this.kind) {
            case 0:
                return i == -1029262406;
            default:
                return i == -1029262406;
        }
    }
}
