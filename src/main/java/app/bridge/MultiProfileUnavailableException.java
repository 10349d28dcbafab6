/*
 * Unchecked exception that attachView throws when multi-profile WebView support is missing.
 */
package app.bridge;

public final class MultiProfileUnavailableException extends IllegalStateException {}
