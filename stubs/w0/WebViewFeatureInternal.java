// Stand-in for AndroidX webkit's WebViewFeatureInternal (in a renamed package): the features the app asks for.
package w0;

public final class WebViewFeatureInternal {
    /** STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX. */
    public static final ApiFeature b = new ApiFeature("STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX");
    /** MULTI_PROFILE. */
    public static final ApiFeature f = new ApiFeature("MULTI_PROFILE");

    public static UnsupportedOperationException a() {
        return new UnsupportedOperationException(
                "This method is not supported by the current version of the framework and the current WebView APK");
    }
}
