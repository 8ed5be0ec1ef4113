/*
 * Records one displayed index tile as a category code, the remote image URL and the local file
 * path of its downloaded copy. The index screen enqueues one per tile it sets from the network and
 * reads them back at start-up to redraw tiles and find files to delete. Equality and hashing cover
 * all three fields.
 */
package com.obrabex.apps.shiguangbao.picture;

import java.io.Serializable;
import java.util.Arrays;

public class PictureIndexSolidElement implements Serializable {
    
    private static final long serialVersionUID = 0L;
    
    private String _category;
    
    private String _url;
    
    private String _path;
    
    
    public PictureIndexSolidElement(String category, String url, String path) {
        _category = category;
        _url = url;
        _path = path;
    }
    
    
    public String getCategory() {
        return _category;
    }
    
    public void setCategory(String category) {
        this._category = category;
    }
    
    
    public String getUrl() {
        return _url;
    }
    
    public void setUrl(String url) {
        this._url = url;
    }
    
    
    public String getPath() {
        return _path;
    }
    
    public void setPath(String path) {
        this._path = path;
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
        
        PictureIndexSolidElement otherElement = (PictureIndexSolidElement) other;
        
        // Checked in the order category, url, path; a null field on this element, such as the null
        // url of share's placeholder, throws NullPointerException, while a null only on the other
        // element returns false.
        if(!_category.equals(otherElement.getCategory())){
            isEqual = false;
            return isEqual;
        }
        if(!_url.equals(otherElement.getUrl())){
            isEqual = false;
            return isEqual;
        }
        if(!_path.equals(otherElement.getPath())){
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
        return Arrays.hashCode(new Object[] { _category, _url, _path });
    }

}
