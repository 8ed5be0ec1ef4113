/*
 * Holds the app's shared constants: base addresses chosen from per-environment host tables,
 * relative endpoint paths that callers append to HOST or CDN, preference and cache key names, and
 * a few runtime flags. The *_ENV values are indices into HOST_LIST and CDN_LIST, and HOST and CDN
 * are fixed once, at class initialization, from index OFFICIAL_ENV. Many fields are public static
 * but not final, so any code can reassign them and every later reader sees the new value for the
 * rest of the process.
 */
package com.obrabex.apps.shiguangbao.component;

/**
 * 常量定义
 */
public class Constant {

    /** 网络失败 */
    public static final int NETWORK_FAIL = 12288;

    /** 游戏的端口号 */
    public final static int GAME_PORT = 56584;
    /** preference - 新内容更新 **/
    public static final String PREF_CONTENT_UPDATE = "content_update";
    public static final String PREF_PICTURE = "pref_picture";

    public static final String QUEUE_MUSIC_INDEX = "music_index";
    public static final String QUEUE_PICTURE_INDEX = "picture_index";
    public static final String QUEUE_PICTURE_DETAIL = "picture_detail";

    
    /**
     * Environment indices into the host tables: HOST_LIST has six entries (0 to 5), but CDN_LIST
     * has only four, so only indices 0 to 3 are valid for it.
     */
    private static final int PRE_ENV = 2; 
    private static final int TEST_ENV = 1;
    private static final int OFFICIAL_ENV = 0;
    private static final int DEV_ENV = 3;//开发
    private static final int K_DEV_ENV = 4;//开发
    private static final int RAY_DEV_ENV = 5;//开发
    private static final String[] HOST_LIST = {
        "time.app.example",
        "test.time.app.example",//测试
        "pre.time.app.example", //预发
        "dev.time.app.example",//开发
        "second.dev.time.app.example",//开发
        "third.dev.time.app.example",//开发
        };  //基础地址
    /** 基础地址 */
    public static final String HOST = "http://" + HOST_LIST[OFFICIAL_ENV];
    
    /**
     * Parallel to HOST_LIST for static assets; game thumbnails and game zips are fetched from CDN
     * plus a relative path below.
     */
    private static final String[] CDN_LIST = {
        "s.time.app.example",
        "test.cdn.app.example",//测试
        "s.pre.time.app.example", //预发
        "dev.cdn.app.example",//开发
        };
    
    /**
     * Built once from index 0 like HOST, so later changes to CDN_LIST have no effect at runtime.
     */
    public static final String CDN = "http://" + CDN_LIST[OFFICIAL_ENV];
   
    /**
     * Passed to Context.getDir by GameDownloadActivity; the unpacked game folders live in that
     * private directory.
     */
    public static String DIR_GAME_LOAD = "H5GameCache";
   
    /*游戏的动态json地址和图片地址  */
    public static String game_image = "/widget/games/thumbnails/";
    /**
     * Callers build CDN + game_image + gameId + ".jpg", e.g. gameId "42" gives
     * ".../widget/games/thumbnails/42.jpg" on the CDN host.
     */
    public static String game_list = "/widgets/game/list.json";
    /**
     * A game zip is CDN + game_download + "<gameId>_<version>.zip", e.g. "7_3.zip" for game 7 at
     * version 3.
     */
    public static String game_download = "/widget/games/assets/";
    public static String GAME_LIST_IMG = "game_list_image";
    
    /**
     * 阅读数据接口
     */
    
    public static String reading_list = "/widgets/reading/list.json?id=";
    public static String reading_list_image = "/widget/reading/images/";
    public static String reading_details_content = "/widgets/reading/fetch.json?id=";
    public static String reading_h5 = "/widgets/reading/h5/fetch.html?id=";
    public static String READING_LIST_IMG = "reading_list_image";
    public static String READING_DETAIL_IMG = "reading_detail_image";
    public static String silentdownload_type = "reading_list_backup";
    
    /* 音乐数据接口*/
    public static String music_request_url = "/widgets/music/list.json";
    public static String music_h5 = "/widgets/music/h5/fetch.html?id=";
    public static String music_model_url = "/widgets/music/scene.json";
    
    //笑话接口
    public static String joke_list = "/widgets/joke/list.json?id=";
    public static String joke_h5 = "/widgets/joke/h5/fetch.html?id=";
    public static String joke_details_content = "/widgets/joke/fetch.json?id=";
    public static String joke_img = "http://s.time.app.example/widget/joke/images/";
    public static String joke_webcache = "joke";
   
    /**
     * 统计数据上报接口
     */
    public static String RETAINED_REPORT = "/report.json";
    
    public static String ACTION_CLOSE = "android.intent.action.ACTION_CLOSE";
    
    public static boolean isDebugModel = false;
    
    /**
     * Used as the link target when the collected-game list is shared.
     */
    public static String INDEX = "time.app.example";

    public static String MTA_KEY = "YOUR_MTA_KEY";//mta统计平台key

    //加载图片的本地缓存
    public static String DIR_IMG_LOAD = "imageCache";
    
    public static String picture_h5 = "/widgets/picture/h5/fetch.html?id=";

    public static String content_update = "/feed.json";
    
    /**
     * These flags are process-wide mutable state; they return to these initial values whenever the
     * process starts again.
     */
    public static boolean canClick = false;
    public static int music_circle = 10;
    public static boolean music_network_2G3G = false;//音乐在2g3g下的播放开关
}
