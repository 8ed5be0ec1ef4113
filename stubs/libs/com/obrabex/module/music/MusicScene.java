/* Stand-in for the maker's scene music module (com.obrabex.module.music): a small working replacement. */
package com.obrabex.module.music;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service's state of one scene (channel): its offline cache (queue, filled by preload up to
 * maxQueueSize) and its place in the online and offline track lists.
 */
public class MusicScene {
    final int type;
    String name;
    volatile int maxQueueSize;
    /** Cached tracks (with local paths); the preload thread adds to it. */
    final List<MusicData> queue = new CopyOnWriteArrayList<MusicData>();
    volatile boolean preloading = false;
    /** maxQueueSize of the last finished preload; a preload for the same size is not run again. */
    volatile int preloadedMax = -1;
    List<MusicData> onlineList = new ArrayList<MusicData>();
    int onlineIndex = -1;
    int offlineIndex = -1;

    MusicScene(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getSceneType() {
        return type;
    }
}
