/*
 * Callback that receives a SignInState and may throw UpdateException.
 */
package app.bridge;

public interface ManifestCallback {
  void accept(SignInState state) throws UpdateException;
}
