/*
 * Stand-in for android.support.v7.preference.PreferenceManager (preference-v7 is not served): the
 * default SharedPreferences (the platform's, where ListPreference stores its value), the inflation of
 * a preference XML resource, and the installed root screen.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceManager {
    /** The installed root screen. */
    public PreferenceScreen preferenceScreen;

    private final Context context;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the preference XML resource into currentRoot, or into a new screen when it is null.
     * A ListPreference element becomes a ListPreference, any other element but the root a Preference.
     */
    public PreferenceScreen inflateFromResource(int xmlRes, PreferenceScreen currentRoot) {
        PreferenceScreen root = currentRoot != null ? currentRoot : new PreferenceScreen();
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Every element but PreferenceScreen becomes a flat row, categories included; the
                // library nests them.
                if (event == XmlPullParser.START_TAG && !"PreferenceScreen".equals(parser.getName())) {
                    root.preferences.add("ListPreference".equals(parser.getName())
                            ? new ListPreference(context, attrs) : new Preference(context, attrs));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot inflate the preference XML " + xmlRes, e);
        }
        return root;
    }
}
