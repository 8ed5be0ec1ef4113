/*
 * Value for one lyric line; since lrc and begintime are public, writing them directly has the same
 * effect as calling the setters, and begintime has no getter.
 */
package com.obrabex.apps.shiguangbao.music;

/**
 * One display line of a lyric: its text and start time in ms. The lyric view reads the public
 * fields directly; timeline (the line's duration) is never set, so it stays 0.
 */
public class LyricDetailEntity {
    public String lrc;
    public long begintime;
    private long timeline;

    public String getLrc() {
        return lrc;
    }

    public void setLrc(String lrc) {
        this.lrc = lrc;
    }

    public void setBegintime(long begintime) {
        this.begintime = begintime;
    }

    public long getTimeline() {
        return timeline;
    }
}
