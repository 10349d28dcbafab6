// Stands in for Kotlin's Function1 (renamed); util.wrap.CollectionWrapper implements it without a body.
package function;

public interface UnaryFunction {
}
