package com.cyvalor.goodapps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's playback service: plays a Playlist of AudioItems with MediaPlayer. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
