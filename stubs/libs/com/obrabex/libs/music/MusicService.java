/* Stand-in for the maker's music library (com.obrabex.libs.music): a small working replacement. */
package com.obrabex.libs.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * A bound service (same process) that owns one MediaPlayer for its whole life and reports the
 * player's events to one MusicServiceCallback on the main thread.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * The player. Clients poll isPlaying() from their own threads (the app's lyric thread does, in
     * a loop); the read goes through a lock so such a loop sees each change of the player's state.
     */
    private static class Player extends MediaPlayer {
        @Override
        public synchronized boolean isPlaying() {
            return super.isPlaying();
        }
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected MediaPlayer mediaPlayer;
    protected MusicServiceCallback callback = new MusicServiceCallback();
    /** True once the current data source is prepared, false while it is being prepared. */
    protected boolean prepared = false;
    private final MusicBinder binder = new MusicBinder();

    // Reports playing once a second, as long as the player plays.
    private final Runnable playingTicker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                callback.onMusicPlaying(mediaPlayer);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new Player();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        super.onDestroy();
    }

    public void setMusicServiceCallback(MusicServiceCallback cb) {
        callback = cb;
    }

    /** Drops the client's callback; clients call it before they unbind. Playback goes on. */
    public void cleanUp() {
        callback = new MusicServiceCallback();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void pauseMusic() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Starts or resumes the prepared track. */
    protected void startMusic() {
        mediaPlayer.start();
        handler.removeCallbacks(playingTicker);
        handler.post(playingTicker);
    }

    /** Loads a url or a local file path and prepares it; it starts once prepared. */
    protected void playDataSource(String source) {
        prepared = false;
        handler.removeCallbacks(playingTicker);
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        startMusic();
        callback.onMusicPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.onMusicCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        callback.onError(3);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        callback.onMusicBuffering(mp, percent);
    }
}
