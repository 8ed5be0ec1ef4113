/* Stand-in for the maker's scene music module (com.obrabex.module.music): a small working replacement. */
package com.obrabex.module.music;

/**
 * A read-only view of one scene: type, name, chosen cache size, tracks cached and whether a
 * preload is queued or running. It reads the scene's current state, so a list handed out earlier
 * shows the preload's progress too.
 */
public class MusicSceneInfo {
    private final MusicScene scene;

    MusicSceneInfo(MusicScene scene) {
        this.scene = scene;
    }

    public int getType() {
        return scene.type;
    }

    public String getName() {
        return scene.name;
    }

    public int getMaxQueueSize() {
        return scene.maxQueueSize;
    }

    public int getQueueSize() {
        return scene.queue.size();
    }

    public boolean isPreloading() {
        return scene.preloading;
    }
}
