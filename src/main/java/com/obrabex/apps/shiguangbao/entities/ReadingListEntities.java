/*
 * Plain serialisable bean for one reading-list row, filled through setters and read through
 * getters; every field is a String or a long, so the whole object can travel in an Intent extra as
 * it is.
 */
package com.obrabex.apps.shiguangbao.entities;

import java.io.Serializable;

/**
 * One article of the reading list. It is passed to ShiGuangReadingDetails as an Intent extra,
 * hence Serializable. content is the list abstract; updateTime is in epoch seconds.
 */
public class ReadingListEntities implements Serializable {
    /**
     * Declared rather than computed, so adding or removing fields does not by itself change the id
     * that is checked when an extra is read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String content;
    private String image;
    private String prevId;
    private long updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrevId() {
        return prevId;
    }

    public void setPrevId(String prevId) {
        this.prevId = prevId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
