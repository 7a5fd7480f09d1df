package com.belnono;

import java.util.Locale;

public class TimeFormatter {

    /** Milliseconds as m:ss, e.g. 0 is "0:00" and 75000 is "1:15". */
    public static String format(int position) {
        // Integer division drops leftover milliseconds, e.g. 75999 gives "1:15". Minutes never
        // roll into hours: 3600000 gives "60:00".
        int seconds = position / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
