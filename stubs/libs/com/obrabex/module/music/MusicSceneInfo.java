/* Stand-in for the maker's scene music module (com.obrabex.module.music): a small working replacement. */
package com.obrabex.module.music;

/**
 * A read-only snapshot of one scene: type, name, chosen cache size, tracks cached and whether a
 * preload is queued or running.
 */
public class MusicSceneInfo {
    private final int type;
    private final String name;
    private final int maxQueueSize;
    private final int queueSize;
    private final boolean preloading;

    MusicSceneInfo(MusicScene scene) {
        type = scene.type;
        name = scene.name;
        maxQueueSize = scene.maxQueueSize;
        queueSize = scene.queue.size();
        preloading = scene.preloading;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public boolean isPreloading() {
        return preloading;
    }
}
