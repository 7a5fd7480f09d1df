package com.belnono;

import android.content.Context;

/** The name a share text falls back to when no track text exists. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The string resource id of the default station name: the app's name. */
    public static int getStationNameId(Context context) {
        // The context is not read; the id is the same on every call.
        return R.string.app_name;
    }

    public static String stationName(Context context, int id) {
        // An id that names no string resource throws Resources.NotFoundException.
        return context.getString(id);
    }
}
