// Stand-in for Cordova's ConfigXmlParser (renamed): reads res/xml/config.xml for preferences and
// plugin features.
package cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the preference, feature and param tags of res/xml/config.xml; unlike Cordova's
 * ConfigXmlParser, it ignores the content tag's launch URL and a param named package.
 */
public class PluginLoader {
    /** Plugin entries: {service, class name, onload}. */
    public final ArrayList<String[]> b = new ArrayList<>();
    /** Preferences. */
    public Object h = new RuntimePreferences();

    /** Parses config.xml. */
    public void f(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            android.util.Log.e("ConfigXmlParser", "res/xml/config.xml is missing!");
            return;
        }
        String[] feature = null;
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "preference".equals(xml.getName())) {
                    ((RuntimePreferences) h).set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                } else if (event == XmlPullParser.START_TAG && "feature".equals(xml.getName())) {
                    feature = new String[] {xml.getAttributeValue(null, "name"), null, "false"};
                } else if (event == XmlPullParser.START_TAG && "param".equals(xml.getName()) && feature != null) {
                    String name = xml.getAttributeValue(null, "name");
                    if ("android-package".equals(name)) {
                        feature[1] = xml.getAttributeValue(null, "value");
                    } else if ("onload".equals(name)) {
                        feature[2] = xml.getAttributeValue(null, "value");
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName()) && feature != null) {
                    b.add(feature);
                    feature = null;
                }
            }
        } catch (Exception error) {
            android.util.Log.e("ConfigXmlParser", "Error parsing config.xml", error);
        }
    }
}
