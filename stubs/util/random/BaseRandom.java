// Stands in for Kotlin's AbstractPlatformRandom (renamed): a random source backed by a java.util.Random.
package util.random;

import java.util.Random;

public abstract class BaseRandom {
    public abstract Random getRandom();
}
