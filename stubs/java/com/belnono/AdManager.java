// Stand-in for the ad service (no ad SDK is referenced anywhere): it shows no ad, so the ad
// container stays as the layout has it.
package com.belnono;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** The container may be null (the layout need not have one). */
    public static void attach(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void onStop(Activity activity) {
    }
}
