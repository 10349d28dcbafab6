/*
 * Declares a single-method task that returns a JsResult and may throw the listed checked
 * exceptions. These cover I/O, URI, keystore, key, signature, certificate and JSON failures plus
 * AccountApiException, so callers must catch or declare each of them.
 */
package app.bridge;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.json.JSONException;

// Work that yields a result object and may fail with checked errors.
public interface JsonTask
  {

    app.plugin.task.JsResult run() throws     IOException,
      URISyntaxException,
      InvalidAlgorithmParameterException,
      InvalidKeyException,
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      SignatureException,
      UnrecoverableKeyException,
      CertificateException,
      JSONException, AccountApiException;

  }
