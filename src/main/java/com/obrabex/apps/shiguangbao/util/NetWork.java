/*
 * load sends one form POST through NetUtil and turns the reply into a JSONObject, so callers only
 * check for null before reading fields; it blocks the calling thread for the whole request.
 */
package com.obrabex.apps.shiguangbao.util;

import android.content.Context;

import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.libs.common.util.NetUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking requests to the app's server; call it from a worker thread.
 */
public class NetWork {
    private static final String TAG = NetWork.class.getSimpleName();

    public NetWork(Context context) {
    }

    /**
     * POSTs params as a form to Constant.HOST + path and returns the reply as JSON, or null when
     * the request fails or the reply is not JSON.
     */
    public JSONObject load(String path, Map<String, String> params) {
        String response = NetUtil.httpPostRequest(Constant.HOST + path, params, 3);
        // A null answer from NetUtil is passed on unchanged instead of being parsed.
        if (response == null) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            // The raw reply is logged with its path to show what the server sent.
            ShiGuangUtil.e(TAG, "bad reply from " + path + ": " + response);
            return null;
        }
    }
}
