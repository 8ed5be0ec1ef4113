/*
 * Handles push messages for the app. parseMsgResponse pulls the "notification" object out of the
 * raw JSON response, and getNotificationIcon gives the logo for every type. onPopUp reports a
 * "notice_show" event with the device id. onNotificationClick opens the welcome activity. For
 * common and scene messages it first calls getDataMap, which turns the bundle extras into launch
 * extras, records the next message id through putMsgUrlParam and reports a "notice_click" event
 * naming any recognised scene.
 */
package com.obrabex.apps.shiguangbao.push;

import android.os.Bundle;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangWelcomeActivity;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.ActivityUtil;
import com.obrabex.libs.common.util.IdUtil;
import com.obrabex.libs.common.util.SwitchLogger;
import com.obrabex.libs.push.PushService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SGBPushService extends PushService {
    private static final String LOG_TAG = SGBPushService.class.getSimpleName();
    
    /**
     * Codes compared against the msgType given to onNotificationClick; any other value falls to
     * its default branch.
     */
    public static final int MSG_TYPE_COMMON = 1;
    public static final int MSG_TYPE_SCENE = 2;
    
    /**
     * Fully qualified welcome activity name, used when launching by package and class name so the
     * extras map can be passed along.
     */
    private String WEILCOME_NAME = "com.obrabex.apps.shiguangbao.ShiGuangWelcomeActivity";


    
    @Override
    protected int getNotificationIcon(int msgType) {
        // The switch has only a default branch, so every message type gets the same logo.
        switch (msgType) {
        default:
            return R.drawable.logo;
        }
    }

    @Override
    protected JSONObject parseMsgResponse(String response) throws JSONException {
        // getJSONObject throws JSONException when "notification" is missing or not an object, and
        // that exception propagates as declared.
        JSONObject srcRoot = new JSONObject(response);
        return srcRoot.getJSONObject("notification");
    }

    @Override
    protected void onNotificationClick(int msgType, Bundle msgExtra) {
        
        switch (msgType) {
        case MSG_TYPE_COMMON:
        	
        	// An empty map means there was no id or no recognised scene, so the welcome screen
        	// opens with no extras. getDataMap is called once, as it reports the click and
        	// records the next message id.
        	Map<String,String> commonData = getDataMap(msgExtra);
        	if(commonData.size() > 0 ){
        		ActivityUtil.startApp(this, getPackageName(), WEILCOME_NAME, commonData);
            }else{
            	ActivityUtil.startApp(this, ShiGuangWelcomeActivity.class);
            }
            break;
        case MSG_TYPE_SCENE:
        	SwitchLogger.d(LOG_TAG, "msgExtra:" + msgExtra.toString());
        	// Same flow as MSG_TYPE_COMMON: a non-empty map launches with extras, an empty one
        	// opens the welcome screen bare.
        	Map<String,String> sceneData = getDataMap(msgExtra);
        	if(sceneData.size() > 0 ){
        		ActivityUtil.startApp(this, getPackageName(), WEILCOME_NAME, sceneData);
            }else{
            	ActivityUtil.startApp(this, ShiGuangWelcomeActivity.class);
            }
        	break;
        default:
            ActivityUtil.startApp(this, ShiGuangWelcomeActivity.class);
            // This branch skips getDataMap, so no next id is recorded and the click is reported
            // here with source "null".
            mtaReportEvent("null");
            break;
        }
    }

    @Override
    protected void onPopUp() {
        Map<String, String> attr = new HashMap<String, String>();
        attr.put("uid", IdUtil.getDeviceUniqueId(this));
        ShiGuangUtil.mtaReportEvent(this, "notice_show", ShiGuangUtil.getProperties(attr));
    }
    
    private void mtaReportEvent(String source){
    	Properties properties = new Properties();
    	// Properties extends Hashtable, which rejects null values, so uid is set only when an id
    	// is available.
    	if(IdUtil.getDeviceUniqueId(this) != null ){
    		properties.setProperty("uid", IdUtil.getDeviceUniqueId(this));
    	}
    	properties.setProperty("source", source);    	
    	ShiGuangUtil.mtaReportEvent(this, "notice_click",properties);
    }
    /**
     * Builds extras only when the bundle has "id". For example, id "41" with scene "joke" and
     * jokeid "7" stores "42" under "id", returns {jokeid=7, scene=joke} and reports source "joke".
     * Without "id", the map is empty and nothing is recorded or reported.
     */
    private Map<String,String> getDataMap(Bundle msgExtra){
    	Map<String,String> data = new HashMap<String,String>();
    	if ( msgExtra.containsKey("id") ){
    		String id = msgExtra.getString("id");
    		SwitchLogger.d(LOG_TAG, "received extra id = " + id);
            // Integer.parseInt throws NumberFormatException for a non-numeric id, and it is not
            // caught here.
            String mid = String.valueOf(Integer.parseInt(id) + 1);
            putMsgUrlParam("id", mid);
            
            // Scene names are matched case-sensitively; a scene outside the six listed leaves the
            // map empty with no click report.
            if(msgExtra.containsKey("scene") && msgExtra.getString("scene").equals("reading")){       
            	 data.clear();
            	 // imageid and readingid are copied only when present, so a reading map may hold
            	 // scene alone.
            	 if(msgExtra.containsKey("imageid")){
            		 String imageid = msgExtra.getString("imageid");
            		 data.put("imageid", imageid);
            		 SwitchLogger.d(LOG_TAG, "imageid" + imageid);
            	 }
            	 if(msgExtra.containsKey("readingid")){
            		 String readingid = msgExtra.getString("readingid");
            		 data.put("readingid", readingid);
            		 SwitchLogger.d(LOG_TAG, "readingid" + readingid);
            	 }
            	 if(msgExtra.containsKey("scene")){
            		 String scene = msgExtra.getString("scene");
            		 data.put("scene", scene);
            		 SwitchLogger.d(LOG_TAG, "scene" + scene);
            	 }
            	 mtaReportEvent("reading");
            	 
            }else if(msgExtra.containsKey("scene") && msgExtra.getString("scene").equals("joke")){
            	data.clear();
            	if(msgExtra.containsKey("jokeid")){
            		 String jokeid = msgExtra.getString("jokeid");
            		 data.put("jokeid", jokeid);
            		 SwitchLogger.d(LOG_TAG, "jokeid" + jokeid);
            	 }
            	if(msgExtra.containsKey("scene")){
           		 String scene = msgExtra.getString("scene");
           		 data.put("scene", scene);
           		SwitchLogger.d(LOG_TAG, "scene" + scene);
            	}
            	mtaReportEvent("joke");
            	
            }else if(msgExtra.containsKey("scene") && msgExtra.getString("scene").equals("picture")){
            	// For picture, music, game and main, only the scene name is passed on; other
            	// extras are dropped.
            	data.clear();
        		data.put("scene", "picture");
        		mtaReportEvent("picture");
        	}else if(msgExtra.containsKey("scene") && msgExtra.getString("scene").equals("music")){
        		data.clear();
        		data.put("scene", "music");
        		mtaReportEvent("music");
        	}else if(msgExtra.containsKey("scene") && msgExtra.getString("scene").equals("game")){
        		data.clear();
        		data.put("scene", "game");
        		mtaReportEvent("game");
        	}else if(msgExtra.containsKey("scene") && msgExtra.getString("scene").equals("main")){
        		data.clear();
        		data.put("scene", "main");
        		mtaReportEvent("main");
        	}
    	}
    	
    	return data;
   }
    

}
