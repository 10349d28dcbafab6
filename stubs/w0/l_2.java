// Stand-in for AndroidX webkit's WebViewFeatureInternal (renamed): the features the app asks for.
package w0;

public final class l_2 {
    /** STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX. */
    public static final k_2 b = new k_2("STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX");
    /** MULTI_PROFILE. */
    public static final k_2 f = new k_2("MULTI_PROFILE");

    public static UnsupportedOperationException a() {
        return new UnsupportedOperationException(
                "This method is not supported by the current version of the framework and the current WebView APK");
    }
}
