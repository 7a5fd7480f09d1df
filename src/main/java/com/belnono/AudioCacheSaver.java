/*
 * Marshals the map handed in the intent and writes the bytes to a private file in the app's files
 * dir, replacing any earlier content. It then broadcasts SAVED, or ERROR on an I/O failure, with
 * the file name.
 */
package com.belnono;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

// writes the audio cache index to the named file in the app's files dir
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.belnono.extra.AUDIO_CACHE");
        String action = "com.belnono.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cacheMap.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                // These raw parcel bytes are what AudioCacheLoader unmarshalls, so both sides
                // share one layout.
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            action = "com.belnono.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // Returns the parcel to the pool on success and failure alike.
            parcel.recycle();
        }
        // broadcast message with the requested file name
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.belnono.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
