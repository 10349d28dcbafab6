/*
 * Mode 0 is the timeout that fails the session with LOGIN_START_TIMEOUT; any other mode removes
 * stored pending sign-in data.
 */
package app.bridge;

import org.json.JSONObject;

public final class SignInTimeoutTask implements Runnable {
  public final int mode;
  public final SignInSession session;

  public SignInTimeoutTask(SignInSession session, int mode) {
    this.mode = mode;
    this.session = session;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        session.fail("The sign-in page could not be opened in time.", "LOGIN_START_TIMEOUT");
        return;
      default:
        try {
          JSONObject seed = session.host.readEncrypted("pending");
          // The entry is removed only when the session's state matches the stored one in constant
          // time, so a newer attempt's entry is left; read or remove failures are ignored.
          if (session.state == null
              || seed == null
              || !CodecUtils.constantTimeEquals(session.state, seed.optString("state"))) {
            return;
          }
          session.host.removeStored("pending");
        } catch (Exception ignored) {}
        return;
    }
  }
}
