/*
 * Returns the int key of its argument. Kind 1 casts to KeyedRecord; kind 0 and any other kind cast
 * to KeyedItem. An argument of the other type throws ClassCastException.
 */
package util.functional;

import common.KeyedItem;
import common.KeyedRecord;

import java.util.function.ToIntFunction;

public final class FieldExtractor implements ToIntFunction {
    public final int kind;

    public FieldExtractor(int i) {
        this.kind = i;
    }

    @Override
    public final int applyAsInt(Object item) {
        switch (this.kind) {
            case 0:
                return ((KeyedItem) item).key;
            case 1:
                return ((KeyedRecord) item).key;
            default:
                return ((KeyedItem) item).key;
        }
    }
}
