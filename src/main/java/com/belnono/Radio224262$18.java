package com.belnono;

import android.widget.Toast;

/**
 * Used when no item was pending: closes the progress dialog and reports the failure.
 */
final class Radio224262$18 implements java.lang.Runnable
{
    final com.belnono.Radio224262 radio;

    Radio224262$18(com.belnono.Radio224262 arg1)
    {
        this.radio = arg1;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, com.belnono.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
