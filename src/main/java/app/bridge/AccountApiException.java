/*
 * Checked error carrying an errorCode and a requiresLogin flag; the two-argument constructor sets
 * the flag only for the code LOGIN_REQUIRED.
 */
package app.bridge;

public final class AccountApiException extends Exception {
  public final String errorCode;
  public final boolean requiresLogin;

  public AccountApiException(String message, String errorCode) {
    this(message, errorCode, "LOGIN_REQUIRED".equals(errorCode));
  }

  public AccountApiException(String message, String errorCode, boolean requiresLogin) {
    super(message);
    this.errorCode = errorCode;
    this.requiresLogin = requiresLogin;
  }
}
