/* Stand-in for the maker's music library (com.obrabex.libs.music): a small working replacement. */
package com.obrabex.libs.music;

import android.media.MediaPlayer;

/**
 * Player events, all delivered on the main thread. Every method is an empty default, so a client
 * overrides only what it needs.
 */
public class MusicServiceCallback {

    /** A new track is ready and starts playing. */
    public void onMusicPrepared(MediaPlayer mp) {
    }

    public void onMusicBuffering(MediaPlayer mp, int percent) {
    }

    /** Called about once a second while the player plays. */
    public void onMusicPlaying(MediaPlayer mp) {
    }

    /** The track ended; the service then goes on with the next one. */
    public void onMusicCompletion(MediaPlayer mp) {
    }

    /** 1 = online (urls), otherwise offline (local files). */
    public void onPlayerModeChange(int currentPlayerMode) {
    }

    /** 1 = online over Wi-Fi, 2 = online over mobile data, otherwise offline. */
    public void onPlayerDetailModeChange(int currentPlayerDetailMode) {
    }

    /** 1 = offline error, 3 = generic error, 4 = fetching network data failed. */
    public void onError(int errCode) {
    }
}
