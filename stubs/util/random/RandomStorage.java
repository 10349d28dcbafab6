// Stands in for Kotlin's per-thread Random holder (renamed).
package util.random;

import java.util.Random;

public final class RandomStorage extends ThreadLocal<Object> {
    @Override
    protected Object initialValue() {
        return new Random();
    }
}
