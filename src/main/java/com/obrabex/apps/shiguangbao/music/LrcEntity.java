/*
 * Holds one parsed lyric and is filled through setters; only lrcMaps has a getter, so it is the
 * only part other code reads back.
 */
package com.obrabex.apps.shiguangbao.music;

import java.util.Map;
import java.util.TreeMap;

/**
 * One parsed lyric file: the raw time-to-text lines, the display lines and the album/author tags.
 * A fresh instance holds empty maps, which the lyric view shows as "no lyrics".
 */
public class LrcEntity {
    /**
     * Both maps start as TreeMaps keyed by start time, so iteration runs in ascending time; the
     * setters replace them with whatever map is passed in, and that map then decides the order.
     */
    private Map<Long, String> infos = new TreeMap<Long, String>();
    private Map<Long, LyricDetailEntity> lrcMaps = new TreeMap<Long, LyricDetailEntity>();
    private String album;
    private String bySomeBody;

    public void setInfos(Map<Long, String> infos) {
        this.infos = infos;
    }

    public Map<Long, LyricDetailEntity> getLrcMaps() {
        return lrcMaps;
    }

    public void setLrcMaps(Map<Long, LyricDetailEntity> lrcMaps) {
        this.lrcMaps = lrcMaps;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setBySomeBody(String bySomeBody) {
        this.bySomeBody = bySomeBody;
    }
}
