/*
 * Mutable holder for one joke, set field by field and read through getters; it does not implement
 * Serializable, so unlike ReadingListEntities it cannot be passed as a Serializable Intent extra.
 */
package com.obrabex.apps.shiguangbao.joke;

/**
 * One joke: its id, its time in epoch seconds and its text.
 */
public class JokeEntities {
    private String id;
    private long time;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
