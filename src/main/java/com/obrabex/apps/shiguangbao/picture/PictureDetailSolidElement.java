/*
 * Holds one serializable picture entry made of a URL, an intro text and an id, all settable after
 * construction, and compares entries by value so that two entries built from equal strings are
 * equal and share a hash code.
 */
package com.obrabex.apps.shiguangbao.picture;

import java.io.Serializable;
import java.util.Arrays;

public class PictureDetailSolidElement implements Serializable {
    
    /**
     * Fixed stream version; changing it makes entries serialized under the old value fail to load
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 0L;
    
    private String _url;
    private String _intro;
    private String _id;
    
    public PictureDetailSolidElement(String url, String intro, String id) {
        this._url = url;
        this._intro = intro;
        this._id = id;
    }
    
    public String getUrl() {
        return _url;
    }
    
    public void setUrl(String url) {
        this._url = url;
    }
    
    public String getId() {
        return _id;
    }
    
    public void setId(String id) {
        this._id = id;
    }

    public String getIntro() {
        return _intro;
    }
    
    public void setIntro(String intro) {
        this._intro = intro;
    }
    
    @Override
    public boolean equals(Object other){
        boolean isEqual = true;
        if(this == other){
            isEqual = true;
            return isEqual;
        }
        if(other == null){
            isEqual = false;
            return isEqual;
        }
        
        if(getClass() != other.getClass()){
            isEqual = false;
            return isEqual;
        }
        
        PictureDetailSolidElement otherElement = (PictureDetailSolidElement) other;
        
        // Fields are checked in the order id, url, intro, returning false at the first mismatch; a
        // null field on this element throws NullPointerException, while a null only on the other
        // element just gives false.
        if(!_id.equals(otherElement.getId())){
            isEqual = false;
            return isEqual;
        }
        if(!_url.equals(otherElement.getUrl())){
            isEqual = false;
            return isEqual;
        }
        if(!_intro.equals(otherElement.getIntro())){
            isEqual = false;
            return isEqual;
        }
        return isEqual;
    }

    /**
     * Made from the fields that equals compares, so equal elements hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { _id, _url, _intro });
    }

}
