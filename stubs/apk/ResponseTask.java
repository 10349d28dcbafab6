// Stand-in for apksig's ApkUtils: the APK's binary AndroidManifest.xml and values read from it.
package apk;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;

import data.ChannelDataSource;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ResponseTask {
    private ResponseTask() {}

    public static ByteBuffer readManifest(ChannelDataSource apk) throws IOException, ManifestFormatException {
        try {
            return ApkUtils.getAndroidManifest(apk.source);
        } catch (ApkFormatException e) {
            throw new ManifestFormatException(e.getMessage(), e);
        }
    }

    public static String packageName(ByteBuffer manifest) throws ManifestFormatException {
        try {
            return ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest);
        } catch (ApkFormatException e) {
            throw new ManifestFormatException(e.getMessage(), e);
        }
    }

    public static int minSdkVersion(ByteBuffer manifest) throws ManifestFormatException {
        try {
            return ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest);
        } catch (ApkFormatException e) {
            throw new ManifestFormatException(e.getMessage(), e);
        }
    }

    /** Integer value of the attribute with resource id attributeId on the first element named element. */
    public static int attributeValue(ByteBuffer manifest, String element, int attributeId) throws ManifestFormatException {
        try {
            AndroidBinXmlParser parser = new AndroidBinXmlParser(manifest);
            for (int event = parser.getEventType(); event != AndroidBinXmlParser.EVENT_END_DOCUMENT; event = parser.next()) {
                if (event != AndroidBinXmlParser.EVENT_START_ELEMENT || !element.equals(parser.getName()))
                    continue;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeNameResourceId(i) != attributeId)
                        continue;
                    int type = parser.getAttributeValueType(i);
                    if (type != AndroidBinXmlParser.VALUE_TYPE_INT && type != AndroidBinXmlParser.VALUE_TYPE_STRING)
                        throw new ManifestFormatException("Unsupported value type for attribute " + attributeId, null);
                    return parser.getAttributeIntValue(i);
                }
            }
        } catch (AndroidBinXmlParser.XmlParserException e) {
            throw new ManifestFormatException(e.getMessage(), e);
        }
        throw new ManifestFormatException("No attribute " + attributeId + " on " + element, null);
    }
}
