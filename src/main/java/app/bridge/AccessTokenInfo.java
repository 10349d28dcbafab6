package app.bridge;

/**
 * Immutable holder for an issued access token, its type, its expiry and its device key.
 */
public final class AccessTokenInfo {
  public final String accessToken;
  public final String tokenType;
  public final long expiresAt;
  public final String deviceKey;

  public AccessTokenInfo(String accessToken, String tokenType, long expiresAt, String deviceKey) {
    this.accessToken = accessToken;
    this.tokenType = tokenType;
    this.expiresAt = expiresAt;
    this.deviceKey = deviceKey;
  }
}
