/*
 * Holds license fields for one account and device and converts them into a JsResult.
 */
package app.bridge;

//  Immutable license details for an account and device.
public final class LicenseInfo
  {

    public final String accountId;
    public final String deviceJkt;
    public final long   issuedAt;
    public final long   expiresAt;
    public final boolean enabled;
    public final org.json.JSONArray features;

    /**
     * The constructor takes features before enabled, which differs from the field order.
     */
    public LicenseInfo (
      String              accountId,
      String              deviceJkt,
      long                issuedAt,
      long                expiresAt,
      org.json.JSONArray  features,
      boolean             enabled
    )
      {
        this. accountId  =  accountId;
        this. deviceJkt  =  deviceJkt;
        this. issuedAt   =  issuedAt;
        this. expiresAt  =  expiresAt;
        this. features   =  features;
        this. enabled    =  enabled;
      }

    //  Builds the result object; the expiry is converted from seconds to milliseconds.
    public final app.plugin.task.JsResult toJsResult() throws org.json.JSONException
      {
        var result = new app.plugin.task.JsResult ();
        // The result always reports valid as true. It omits enabled and issuedAt.
        result. g ("valid", true);
        // Rebuilding the array from its string form gives the result its own JSONArray instead of
        // this object's.
        result. e ("features", new org.json.JSONArray (
          features. toString ()
        ));
        result. d ("expiresAt", expiresAt * 1000);
        result. f ("accountId", accountId);
        result. f ("deviceJkt", deviceJkt);
        return result;
      }

  }
