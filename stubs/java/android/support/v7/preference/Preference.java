/*
 * Stand-in for android.support.v7.preference.Preference (preference-v7 is not served): one row of a
 * preference screen, with the key, title and summary of its XML element.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private TextView summaryView;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        // Only android: attributes are read here; the library also takes the app: forms of key,
        // title and summary.
        key = attrs.getAttributeValue(ANDROID, "key");
        title = text(context, attrs, "title");
        summary = text(context, attrs, "summary");
    }

    /** An android: attribute as text, a string resource or a literal; null when absent. */
    static CharSequence text(Context context, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return id != 0 ? context.getText(id) : attrs.getAttributeValue(ANDROID, name);
    }

    /** Sets the summary, shown under the title. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /** A tap on the row; a plain preference does nothing. */
    void onClick() {
    }

    /** The row: title over summary, tappable. */
    View row() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        titleView.setText(title);
        summaryView = new TextView(context);
        summaryView.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        summaryView.setText(summary);
        row.addView(titleView);
        row.addView(summaryView);
        row.setOnClickListener(v -> onClick());
        return row;
    }

    /** The row no longer follows this preference. */
    void unbind() {
        summaryView = null;
    }
}
