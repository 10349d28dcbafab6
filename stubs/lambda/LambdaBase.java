// Stands in for Kotlin's Lambda base class (renamed).
package lambda;

public abstract class LambdaBase {
}
