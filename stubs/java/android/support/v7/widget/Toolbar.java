// Stand-in for appcompat-v7's android.support.v7.widget.Toolbar (appcompat-v7 is not served): the
// platform Toolbar under the support name, so layouts can hold it and setSupportActionBar takes it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
