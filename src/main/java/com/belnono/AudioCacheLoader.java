/*
 * Runs on the service's worker thread: it reads the whole index file, rebuilds an AudioCacheMap
 * from its parcel bytes and broadcasts it with the file name. A missing file yields LOADED with an
 * empty map. A read or parse failure yields ERROR, also with an empty map, because cacheMap is
 * only replaced after a successful parse.
 */
package com.belnono;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// reads the audio cache index from the named file in the app's files dir; a missing file is an empty index
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
        Intent result = new Intent("com.belnono.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed so a receiver can tell which index the answer belongs to.
        result.putExtra("com.belnono.extra.FILENAME", fileName);
        File file = getFileStreamPath(fileName);
        AudioCacheMap cacheMap = new AudioCacheMap();
        if(file.exists()) {
            Parcel parcel = Parcel.obtain();
            try {
                byte[] data = new byte[(int)file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data; without rewinding, the
                // creator would read past it.
                parcel.setDataPosition(0);
                cacheMap = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                result.setAction("com.belnono.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        result.putExtra("com.belnono.extra.AUDIO_CACHE", cacheMap);
        sendBroadcast(result);
    }
}
