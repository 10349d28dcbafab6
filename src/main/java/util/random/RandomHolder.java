/*
 * Supplies the Random held in RandomStorage. If the storage yields null, Kotlin's null check
 * throws instead of returning it.
 */
package util.random;

import java.util.Random;

public final class RandomHolder extends BaseRandom {
    public final RandomStorage randoms = new RandomStorage();

    @Override
    public final Random getRandom() {
        Object value = this.randoms.get();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        return (Random) value;
    }
}
