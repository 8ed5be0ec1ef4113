/* Stand-in for the maker's scene music module (com.obrabex.module.music): a small working replacement. */
package com.obrabex.module.music;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track: the server's fields (urls), the local files once it is cached for offline play, and
 * the mode it is played in.
 */
public class MusicData {
    String id;
    String name;
    String artist;
    String imgUrl;
    String audioUrl;
    String lyricUrl;
    String audioPath;
    String lyricPath;
    /** 1 = played online from the urls, 0 = played offline from the local paths. */
    int playerMode;

    /** Reads a track of list.json ("musics" items), or one stored by the service. */
    MusicData(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        artist = json.getString("artist");
        imgUrl = json.getString("img");
        audioUrl = json.getString("audio");
        lyricUrl = json.getString("lyric");
        audioPath = json.optString("audioPath", null);
        lyricPath = json.optString("lyricPath", null);
    }

    /** The same keys as read; a null path is left out. */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("artist", artist);
            json.put("img", imgUrl);
            json.put("audio", audioUrl);
            json.put("lyric", lyricUrl);
            json.put("audioPath", audioPath);
            json.put("lyricPath", lyricPath);
        } catch (JSONException e) {
            // put() throws only for a null name
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getLyricUrl() {
        return lyricUrl;
    }

    public String getLyricPath() {
        return lyricPath;
    }
}
