// Stand-in for apksig's private ApkUtils.getAttributeValueFromBinaryAndroidManifest: an integer
// attribute read from the APK's binary AndroidManifest.xml.
package apk;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.internal.apk.AndroidBinXmlParser;

import java.nio.ByteBuffer;

public final class ManifestAttributes {
    private ManifestAttributes() {}

    /** Integer value of the attribute with resource id attributeId on the first element named element. */
    public static int attributeValue(ByteBuffer manifest, String element, int attributeId) throws ApkFormatException {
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
                        throw new ApkFormatException("Unsupported value type for attribute " + attributeId);
                    return parser.getAttributeIntValue(i);
                }
            }
        } catch (AndroidBinXmlParser.XmlParserException e) {
            throw new ApkFormatException(e.getMessage(), e);
        }
        throw new ApkFormatException("No attribute " + attributeId + " on " + element);
    }
}
