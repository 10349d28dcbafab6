// Stands in for the absent library type named by TimedResult's unused constructor; nothing calls it.
package results;

public interface ResultCallback {
}
