/* Stand-in for the maker's push library (com.obrabex.libs.push): a small working replacement. */
package com.obrabex.libs.push;

import java.util.HashMap;
import java.util.Map;

/**
 * What the push service polls: the message url, the parameters sent with it and the interval.
 */
public class PushParam {

    /** Shortest interval allowed unless the limit is ignored, also the default interval. */
    static final long MIN_INTERVAL = 5 * 60 * 1000;

    private String _msgUrl;
    private Map<String, String> _msgUrlParam = new HashMap<String, String>();
    private long _msgInterval = MIN_INTERVAL;
    private boolean _ignoreIntervalLimit;

    public String getMsgUrl() {
        return _msgUrl;
    }

    public void setMsgUrl(String msgUrl) {
        _msgUrl = msgUrl;
    }

    public Map<String, String> getMsgUrlParam() {
        return _msgUrlParam;
    }

    public void setMsgUrlParam(Map<String, String> msgUrlParam) {
        _msgUrlParam = msgUrlParam;
    }

    public long getMsgInterval() {
        return _msgInterval;
    }

    public void setMsgInterval(long msgInterval) {
        _msgInterval = msgInterval;
    }

    public boolean isIgnoreIntervalLimit() {
        return _ignoreIntervalLimit;
    }

    public void setIgnoreIntervalLimit(boolean ignoreIntervalLimit) {
        _ignoreIntervalLimit = ignoreIntervalLimit;
    }
}
