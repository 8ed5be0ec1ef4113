/* Stand-in for the maker's scene music module (com.obrabex.module.music): a small working replacement. */
package com.obrabex.module.music;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import com.obrabex.libs.common.util.NetUtil;
import com.obrabex.libs.music.MusicService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A radio with scenes (channels). The scene list comes from the url given to initMusicSceneMgr
 * ({"scenes":[{"type":..,"name":..}]}), a scene's tracks from the request url with ?type=N
 * ({"musics":[{"id","name","artist","img","audio","lyric"}]}). Tracks play online from their urls
 * or offline from the scene's cache, which preload fills under files/music/<type>/. Scene 3 plays
 * the red-heart favourites kept on the device. Favourites, cache sizes, cached tracks and the last
 * scene list are kept in the SharedPreferences "scene_music". Results reach the clients on the
 * main thread.
 */
public class SceneMusicService extends MusicService {

    public interface InitMusicSceneMgrCallback {
        void onMusicSceneInit(boolean succ, List<MusicSceneInfo> list);

        void onQueueSizeChanged(MusicScene ms, int currentQueueSize);

        /** currentStatus: 1 = the scene's preload started, 0 = it ended. */
        void onPreloadStatusChanged(MusicScene ms, int currentStatus);
    }

    private static final String TAG = "SceneMusicService";
    private static final int FAVORITE_TYPE = 3;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService preloader = Executors.newSingleThreadExecutor();
    private final List<MusicData> favorites = new CopyOnWriteArrayList<MusicData>();
    private List<MusicScene> scenes = new ArrayList<MusicScene>();
    private SharedPreferences prefs;
    private String requestUrl;
    private InitMusicSceneMgrCallback sceneCallback;
    private int currentSceneType = 0;
    private volatile int currentPreloadingType = -1;
    private MusicData current;
    /** The last play request asked for online play even without Wi-Fi; the next track keeps to it. */
    private boolean onlineChosen = false;
    private volatile boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("scene_music", MODE_PRIVATE);
        favorites.addAll(readTracks("favorites"));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        sceneCallback = null;
        worker.shutdownNow();
        preloader.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        sceneCallback = null;
    }

    public void setRequestUrl(String url) {
        requestUrl = url;
    }

    /**
     * Fetches the scene list off the main thread and answers with a fresh list. Without a network
     * the last list fetched is used; with none at all the answer is a failure.
     */
    public void initMusicSceneMgr(final String sceneListUrl, final InitMusicSceneMgrCallback cb) {
        sceneCallback = cb;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String json;
                try {
                    json = new JSONObject(httpGet(sceneListUrl)).getJSONArray("scenes").toString();
                    prefs.edit().putString("scenes", json).commit();
                } catch (Exception e) {
                    Log.w(TAG, "scene list not fetched: " + e);
                    json = prefs.getString("scenes", null);
                }
                final String scenesJson = json;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            boolean succ = scenesJson != null && setScenes(scenesJson);
                            cb.onMusicSceneInit(succ, getMusicSceneList());
                        }
                    }
                });
            }
        });
    }

    // Keeps the state of scenes already known; a new scene gets its cache back from the preferences.
    private boolean setScenes(String json) {
        List<MusicScene> list = new ArrayList<MusicScene>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                MusicScene scene = findScene(item.getInt("type"));
                if (scene == null) {
                    scene = new MusicScene(item.getInt("type"), item.getString("name"));
                    scene.maxQueueSize = prefs.getInt("max_" + scene.type, 0);
                    scene.queue.addAll(readTracks("queue_" + scene.type));
                }
                scene.name = item.getString("name");
                list.add(scene);
            }
        } catch (JSONException e) {
            return false;
        }
        scenes = list;
        if (currentSceneType == 0 && !scenes.isEmpty()) {
            currentSceneType = scenes.get(0).type;
        }
        return true;
    }

    public List<MusicSceneInfo> getMusicSceneList() {
        List<MusicSceneInfo> list = new ArrayList<MusicSceneInfo>();
        for (MusicScene scene : scenes) {
            list.add(new MusicSceneInfo(scene));
        }
        return list;
    }

    public int getCurrentSceneType() {
        return currentSceneType;
    }

    /** Switches the scene; the next play starts a track of it. */
    public void setCurrentSceneType(int type) {
        currentSceneType = type;
        current = null;
    }

    public int getCurrentPreloadingType() {
        return currentPreloadingType;
    }

    public int getMaxQueueSize(int sceneType) {
        MusicScene scene = findScene(sceneType);
        return scene == null ? 0 : scene.maxQueueSize;
    }

    /**
     * Keeps up to maxQueueSize tracks of the scene cached: drops the surplus now and downloads the
     * missing ones in the background, one scene at a time.
     */
    public void preload(int sceneType, int maxQueueSize) {
        final MusicScene scene = findScene(sceneType);
        if (scene == null) {
            return;
        }
        boolean trimmed = false;
        while (scene.queue.size() > maxQueueSize) {
            deleteFiles(scene.queue.remove(scene.queue.size() - 1));
            trimmed = true;
        }
        if (trimmed || scene.maxQueueSize != maxQueueSize) {
            scene.maxQueueSize = maxQueueSize;
            saveScene(scene);
        }
        if (trimmed) {
            reportQueueSize(scene);
        }
        if (scene.queue.size() < maxQueueSize && !scene.preloading && scene.preloadedMax != maxQueueSize) {
            scene.preloading = true;
            preloader.execute(new Runnable() {
                @Override
                public void run() {
                    preloadScene(scene);
                }
            });
        }
    }

    // On the preload thread: audio and lyric of each track not cached yet, until the queue is full.
    private void preloadScene(MusicScene scene) {
        currentPreloadingType = scene.type;
        reportPreloadStatus(scene, 1);
        try {
            File dir = new File(getFilesDir(), "music/" + scene.type);
            dir.mkdirs();
            for (MusicData md : loadTracks(scene.type)) {
                if (scene.queue.size() >= scene.maxQueueSize) {
                    break;
                }
                if (findTrack(scene.queue, md.id) != null) {
                    continue;
                }
                MusicData cached = new MusicData(md.toJson());
                cached.audioPath = download(md.audioUrl, new File(dir, md.id + ".mp3"));
                cached.lyricPath = md.lyricUrl.length() > 0 ? download(md.lyricUrl, new File(dir, md.id + ".lrc")) : null;
                scene.queue.add(cached);
                saveScene(scene);
                reportQueueSize(scene);
            }
        } catch (Exception e) {
            Log.w(TAG, "preload of scene " + scene.type + " stopped: " + e);
        }
        scene.preloadedMax = scene.maxQueueSize;
        scene.preloading = false;
        currentPreloadingType = -1;
        reportPreloadStatus(scene, 0);
    }

    public int getFavoriteMusicNum() {
        return favorites.size();
    }

    public boolean isFavoriteMusic() {
        return current != null && findTrack(favorites, current.id) != null;
    }

    public void likeMusic() {
        if (current != null && !isFavoriteMusic()) {
            favorites.add(current);
            favoritesChanged();
        }
    }

    public void dislikeMusic() {
        if (current == null) {
            return;
        }
        favorites.remove(findTrack(favorites, current.id));
        MusicScene scene = findScene(FAVORITE_TYPE);
        MusicData cached = scene == null ? null : findTrack(scene.queue, current.id);
        if (cached != null) {
            scene.queue.remove(cached);
            deleteFiles(cached);
            saveScene(scene);
        }
        favoritesChanged();
    }

    // Saves the favourites and lets the next preload of scene 3 run again.
    private void favoritesChanged() {
        prefs.edit().putString("favorites", toJson(favorites)).commit();
        MusicScene scene = findScene(FAVORITE_TYPE);
        if (scene != null) {
            scene.preloadedMax = -1;
        }
    }

    public MusicData getCurrentMusicData() {
        return current;
    }

    /** Whether a next track can be played: online needs a network, offline a cached track. */
    public boolean isMusicAvailable() {
        MusicScene scene = findScene(currentSceneType);
        if (scene == null) {
            return false;
        }
        if (onlineChosen || getNetDetailMode() == 1) {
            return getNetDetailMode() != 0;
        }
        return !scene.queue.isEmpty();
    }

    /** Online on Wi-Fi, otherwise from the scene's cache. */
    public void playSmartMusic() {
        play(getNetDetailMode() == 1, false, false);
    }

    /** Online, also over mobile data. */
    public void playOnlineMusic() {
        play(true, true, false);
    }

    public void nextSmartMusic() {
        play(getNetDetailMode() == 1, false, true);
    }

    public void nextOnlineMusic() {
        play(true, true, true);
    }

    // Resumes the loaded track if it is in the wanted mode, unless next asks for a new one.
    private void play(boolean online, boolean chosen, boolean next) {
        onlineChosen = chosen;
        int mode = online ? 1 : 0;
        callback.onPlayerModeChange(mode);
        callback.onPlayerDetailModeChange(online ? getNetDetailMode() : 0);
        if (!next && current != null && current.playerMode == mode) {
            if (prepared) {
                startMusic();
            }
            return;
        }
        MusicScene scene = findScene(currentSceneType);
        if (scene == null) {
            callback.onError(3);
        } else if (!online) {
            if (scene.queue.isEmpty()) {
                callback.onError(1);
                return;
            }
            scene.offlineIndex = (scene.offlineIndex + 1) % scene.queue.size();
            playTrack(scene.queue.get(scene.offlineIndex), 0);
        } else if (scene.onlineIndex + 1 < scene.onlineList.size()) {
            scene.onlineIndex++;
            playTrack(scene.onlineList.get(scene.onlineIndex), 1);
        } else {
            fetchAndPlay(scene);
        }
    }

    // Fetches the scene's tracks again and plays the first of them.
    private void fetchAndPlay(final MusicScene scene) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                List<MusicData> list = null;
                try {
                    list = loadTracks(scene.type);
                } catch (Exception e) {
                    Log.w(TAG, "tracks of scene " + scene.type + " not fetched: " + e);
                }
                final List<MusicData> tracks = list;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || scene.type != currentSceneType) {
                            return;
                        }
                        if (tracks == null) {
                            callback.onError(4);
                        } else if (tracks.isEmpty()) {
                            callback.onError(3);
                        } else {
                            scene.onlineList = tracks;
                            scene.onlineIndex = 0;
                            playTrack(tracks.get(0), 1);
                        }
                    }
                });
            }
        });
    }

    private void playTrack(MusicData md, int mode) {
        current = md;
        md.playerMode = mode;
        playDataSource(mode == 1 ? md.audioUrl : md.audioPath);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        if (onlineChosen) {
            nextOnlineMusic();
        } else {
            nextSmartMusic();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        callback.onError(current != null && current.playerMode == 0 ? 1 : 3);
        // nothing is loaded now, so the next play starts a new track
        current = null;
        return true;
    }

    /** 1 = Wi-Fi, 2 = another (mobile) network, 0 = none. */
    private int getNetDetailMode() {
        return Math.min(NetUtil.getNetworkType(this), 2);
    }

    private MusicScene findScene(int type) {
        for (MusicScene scene : scenes) {
            if (scene.type == type) {
                return scene;
            }
        }
        return null;
    }

    private static MusicData findTrack(List<MusicData> list, String id) {
        for (MusicData md : list) {
            if (md.id.equals(id)) {
                return md;
            }
        }
        return null;
    }

    // Scene 3 is the favourites; any other scene asks the server.
    private List<MusicData> loadTracks(int sceneType) throws IOException, JSONException {
        if (sceneType == FAVORITE_TYPE) {
            return new ArrayList<MusicData>(favorites);
        }
        return toTracks(new JSONObject(httpGet(requestUrl + "?type=" + sceneType)).getJSONArray("musics"));
    }

    private static List<MusicData> toTracks(JSONArray array) throws JSONException {
        List<MusicData> list = new ArrayList<MusicData>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new MusicData(array.getJSONObject(i)));
        }
        return list;
    }

    private List<MusicData> readTracks(String key) {
        try {
            return toTracks(new JSONArray(prefs.getString(key, "[]")));
        } catch (JSONException e) {
            return new ArrayList<MusicData>();
        }
    }

    private static String toJson(List<MusicData> list) {
        JSONArray array = new JSONArray();
        for (MusicData md : list) {
            array.put(md.toJson());
        }
        return array.toString();
    }

    private void saveScene(MusicScene scene) {
        prefs.edit().putInt("max_" + scene.type, scene.maxQueueSize)
                .putString("queue_" + scene.type, toJson(scene.queue)).commit();
    }

    private static void deleteFiles(MusicData md) {
        if (md.audioPath != null) {
            new File(md.audioPath).delete();
        }
        if (md.lyricPath != null) {
            new File(md.lyricPath).delete();
        }
    }

    private void reportQueueSize(final MusicScene scene) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sceneCallback != null) {
                    sceneCallback.onQueueSizeChanged(scene, scene.queue.size());
                }
            }
        });
    }

    private void reportPreloadStatus(final MusicScene scene, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sceneCallback != null) {
                    sceneCallback.onPreloadStatusChanged(scene, status);
                }
            }
        });
    }

    private static String httpGet(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(url, out);
        return out.toString("UTF-8");
    }

    private static String download(String url, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(url, out);
        }
        return file.getAbsolutePath();
    }

    private static void copy(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            conn.disconnect();
        }
    }
}
