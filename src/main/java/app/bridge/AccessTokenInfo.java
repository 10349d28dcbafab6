package app.bridge;

/**
 * Immutable snapshot of the installed app: package name, version name, version code and signer digest.
 */
public final class AccessTokenInfo {
  public final String packageName;
  public final String versionName;
  public final long versionCode;
  public final String signerSha256;

  public AccessTokenInfo(String packageName, String versionName, long versionCode, String signerSha256) {
    this.packageName = packageName;
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.signerSha256 = signerSha256;
  }
}
