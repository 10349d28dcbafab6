// Stand-in for apksig's ApkVerifier.Result: the fields the app reads.
package signing;

import com.android.apksig.ApkVerifier;

import java.util.List;

public final class ResultCallback {
    public final boolean verified;
    public final boolean verifiedV2;
    public final boolean verifiedV3;
    public final List signerCertificates;

    public ResultCallback(ApkVerifier.Result result) {
        this.verified = result.isVerified();
        this.verifiedV2 = result.isVerifiedUsingV2Scheme();
        this.verifiedV3 = result.isVerifiedUsingV3Scheme();
        this.signerCertificates = result.getSignerCertificates();
    }
}
