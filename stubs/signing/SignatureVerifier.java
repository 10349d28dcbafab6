// Stand-in for apksig's ApkVerifier: verifies an APK file or data source for an SDK range.
package signing;

import apk.ManifestFormatException;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;

import data.ChannelDataSource;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public final class SignatureVerifier {
    public final ApkVerifier verifier;

    public SignatureVerifier(File apk, ChannelDataSource source, int minSdk, int maxSdk) {
        ApkVerifier.Builder builder = apk != null ? new ApkVerifier.Builder(apk) : new ApkVerifier.Builder(source.source);
        this.verifier = builder.setMinCheckedPlatformVersion(minSdk).setMaxCheckedPlatformVersion(maxSdk).build();
    }

    public ResultCallback verify() throws IOException, NoSuchAlgorithmException, ManifestFormatException {
        try {
            return new ResultCallback(verifier.verify());
        } catch (ApkFormatException e) {
            throw new ManifestFormatException(e.getMessage(), e);
        }
    }
}
