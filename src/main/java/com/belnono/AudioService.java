package com.belnono;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. So far only its player state, which playlists carry. */
public class AudioService extends Service {

    /** The names are broadcast and parsed back with valueOf, so they must not change. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
