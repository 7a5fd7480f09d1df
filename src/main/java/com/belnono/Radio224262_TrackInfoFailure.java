/*
 * Posted when dialog 3 is prepared with no pending item. It removes that progress dialog and shows
 * a long toast saying the track info could not be fetched.
 */
package com.belnono;

import android.widget.Toast;

final class Radio224262_TrackInfoFailure implements Runnable
{
    final Radio224262 radio;

    Radio224262_TrackInfoFailure(Radio224262 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
