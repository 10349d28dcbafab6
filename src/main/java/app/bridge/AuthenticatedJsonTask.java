package app.bridge;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

// Work that yields a result object and may fail with update-related checked errors.
public interface AuthenticatedJsonTask
  {

    /**
     * Narrower than JsonTask: package lookup, I/O, URI, digest, certificate-encoding and update
     * failures only.
     */
    app.plugin.task.JsResult run() throws     PackageManager.NameNotFoundException,
      IOException,
      URISyntaxException,
      NoSuchAlgorithmException,
      CertificateEncodingException,
      UpdateException, InvalidUpdateMetadataException, org.json.JSONException, com.android.apksig.apk.ApkFormatException;

  }
