/*
 * Exposes SignInSession.isActive as a BooleanSupplier so callers can poll whether the sign-in is
 * still current.
 */
package app.bridge;

import java.util.function.BooleanSupplier;

public final class SessionActiveSupplier implements BooleanSupplier {
  public final SignInSession session;

  public SessionActiveSupplier(SignInSession session) {
    this.session = session;
  }

  @Override
  public boolean getAsBoolean() {
    return session.isActive();
  }
}
