/*
 * Robolectric tests drive the music screen end to end against a fresh content server from
 * AppStart.host(), covering playback, the scene list, favourites, per-scene offline caching, the
 * network bar and dialog, sharing and the home screen's playing indicator, followed by plain
 * checks of lyric parsing, lyric text sizing, time formatting and scene ordering. Each test opens
 * the screen through open(), which records the controller in `opened` so tearDown can destroy
 * whatever is still alive before stopping the server. Many assertions read static state of
 * MusicPlayIndexFragment (mediaPlayer, _service, isInitModelSucc), so every test depends on setUp
 * clearing it and resetting the network to Wi-Fi first. Time moves only through settle(), touch()
 * and looper idling.
 */
package com.obrabex.apps.shiguangbao.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.AppStart;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.util.MusicLrcUtil;
import com.obrabex.apps.shiguangbao.util.MusicUtil;
import com.obrabex.apps.shiguangbao.views.MusicChangeNetworkDialog;
import com.obrabex.apps.shiguangbao.views.MusicIndexLrcTextView;
import com.obrabex.module.music.MusicScene;
import com.obrabex.module.music.MusicSceneInfo;
import com.obrabex.module.music.SceneMusicService;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The qualifiers fix a 360×640 dp screen so layouts and row positions are the same on every run,
 * and native graphics mode gives real bitmaps whose pixel alpha the first test reads to check the
 * round cover.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller a test builds, including the home screen's, so tearDown can close ones a
     * test left running.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    /**
     * Replaced in every setUp; some tests stop it partway through to make the next fetch fail, and
     * its request log backs the requests(...) assertions.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.host();
        // View animations run on the clock as on a device, instead of moving the clock (and the
        // player) to their end at once.
        ShadowView.setUseRealViewAnimations(true);
        // What leaving home does, so each test starts as a fresh launch.
        MusicPlayIndexFragment.clearMusicRes();
        // Wi-Fi by default; tests that need mobile data or no network call net() again before
        // open().
        net(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Controllers a test already destroyed itself are skipped so their lifecycle is not
            // driven a second time.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // Activities go down first, then the server they talk to.
        server.stop();
        // The flag is static, so it is reset to keep other test classes on the default behaviour.
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void openingPlaysTheFirstSceneWithRoundCoverTimeAndScrollingLyrics() throws Exception {
        Activity a = open();
        assertEquals("晨光 - 林小雨", text(a, R.id.music_index_music_name));
        assertTrue(MusicPlayIndexFragment.mediaPlayer.isPlaying());
        // The time text counts down as "m:ss"; for example 2:35 parses to 155, and after 2000 ms
        // of clock it must read 153, i.e. 2:33.
        int left = seconds(text(a, R.id.music_index_music_time));
        settle(a, 2000);
        assertEquals(left - 2, seconds(text(a, R.id.music_index_music_time)));
        assertFalse(server.requests("/widget/music/covers/701.jpg").isEmpty());
        Bitmap cd = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.music_index_img_cd)).getDrawable()).getBitmap();
        // A transparent corner with an opaque centre shows the downloaded cover was cut into a
        // circle rather than shown square.
        assertEquals(0, Color.alpha(cd.getPixel(0, 0)));
        assertEquals(255, Color.alpha(cd.getPixel(cd.getWidth() / 2, cd.getHeight() / 2)));
        // On Wi-Fi the top network bar stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.music_top_index).getVisibility());
        MusicIndexLrcTextView lrc = (MusicIndexLrcTextView) a.findViewById(R.id.music_index_lrc);
        // Lyric lines are keyed by their index, 0 upward, not by time, so key 0 is the first line.
        assertEquals(4, lrc.getMapsMap().size());
        assertEquals("窗外的第一缕光", lrc.getMapsMap().get(0L).lrc);
        float firstLine = lrc.getOffsetY();
        // At start the first line sits within one text height of the top.
        assertTrue(firstLine < lrc.getTextHigh());
        // Together with open()'s 2000 ms and the earlier 2000 ms, roughly 6.5 s of clock have now
        // run, past the second line's start.
        settle(a, 2500);
        // past 00:05.50 the second line is the current one: the lyrics have moved up by a line
        assertTrue(lrc.getOffsetY() < firstLine - 15);
    }

    @Test
    public void failedSceneLoadTellsAndCloses() throws Exception {
        // Stopping the server before the screen opens makes the scene load fail, which must toast
        // and finish the activity.
        server.stop();
        Activity a = open();
        assertEquals("网络不给力，初始化失败", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pausePlayNextAndFailedTrackFetch() throws Exception {
        Activity a = open();
        click(a, R.id.imgbtn_music_stop_play);
        assertFalse(MusicPlayIndexFragment.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgbtn_music_start_play).getVisibility());
        String left = text(a, R.id.music_index_music_time);
        settle(a, 1500);
        // While paused the countdown is frozen: 1500 ms later the text is unchanged.
        assertEquals(left, text(a, R.id.music_index_music_time));
        click(a, R.id.imgbtn_music_start_play);
        settle(a, 1500);
        assertTrue(MusicPlayIndexFragment.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgbtn_music_stop_play).getVisibility());
        click(a, R.id.imgbtn_music_next);
        settle(a, 1500);
        assertEquals("早安 - 陈一帆", text(a, R.id.music_index_music_name));
        // After a track change the overlay above the cover is hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.music_index_above_bg).getVisibility());
        // the scene's list is used up, so the next track is fetched again: the server is gone
        server.stop();
        click(a, R.id.imgbtn_music_next);
        settle(a, 1000);
        assertEquals("获取网络数据失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redHeartLikesUnlikesAndPlaysFavourites() throws Exception {
        Activity a = open();
        toModel(a);
        // The favourites scene is empty at this point, so tapping it only toasts and does not
        // switch.
        tapScene(a, "红心");
        assertEquals("你还没添加红心歌曲,不能播放哦！", ShadowToast.getTextOfLatestToast());
        toPlay(a);
        // The empty heart (dislike) adds the playing track and is swapped for the filled heart
        // (like).
        click(a, R.id.imgbtn_music_dislike);
        assertEquals("成功添加红心歌曲", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgbtn_music_like).getVisibility());
        click(a, R.id.imgbtn_music_next);
        settle(a, 1500);
        // The next track is not a favourite, so the empty heart is back.
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgbtn_music_dislike).getVisibility());
        toModel(a);
        // Before switching, favourites is third in the list, as in the order the scene-list test
        // shows.
        assertEquals("红心(1首)", rowNames(a).get(2));
        tapScene(a, "红心");
        settle(a, 1000);
        // Choosing a scene moves it to the top of the list.
        assertEquals("红心(1首)", rowNames(a).get(0));
        toPlay(a);
        // The only favourite is the first track liked earlier.
        assertEquals("晨光 - 林小雨", text(a, R.id.music_index_music_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgbtn_music_like).getVisibility());
        click(a, R.id.imgbtn_music_like);
        assertEquals("成功删除红心歌曲", ShadowToast.getTextOfLatestToast());
        toModel(a);
        // The count in the row follows the removal.
        assertEquals("红心(0首)", rowNames(a).get(0));
    }

    @Test
    public void sceneListPutsThePlayingSceneFirstAndATapSwitches() throws Exception {
        Activity a = open();
        toModel(a);
        // The playing scene is first and the rest keep their order; after tapping "夜晚" it moves to
        // the front and the others shift down, matching changeModelList in the last test.
        assertEquals(Arrays.asList("清晨", "随机", "红心(0首)", "午后", "夜晚"), rowNames(a));
        // Only the playing row shows the play marker.
        assertEquals(View.VISIBLE, row(a, 0).getImgModelPlay().getVisibility());
        tapScene(a, "夜晚");
        settle(a, 1500);
        assertEquals(Arrays.asList("夜晚", "清晨", "随机", "红心(0首)", "午后"), rowNames(a));
        toPlay(a);
        // track 704 has no lyric: the view shows its "no lyrics" state (an empty map)
        assertEquals("纯音乐·溪流 - 山谷乐团", text(a, R.id.music_index_music_name));
        assertTrue(((MusicIndexLrcTextView) a.findViewById(R.id.music_index_lrc)).getMapsMap().isEmpty());
    }

    @Test
    public void offlineCachePerSceneAndOfflinePlay() throws Exception {
        Activity a = open();
        toModel(a);
        // Choosing a cache size on the first row downloads audio and lyric files for two tracks
        // into music/<scene>, here music/1.
        cache(a, 0, R.id.radio_canche_thirty);
        File dir = new File(app.getFilesDir(), "music/1");
        assertEquals(Arrays.asList("701.lrc", "701.mp3", "702.lrc", "702.mp3"), sorted(dir.list()));
        MusicModelItemView first = row(a, 0);
        assertEquals("30′", first.getTextMusicModelValue().getText().toString());
        // The badge background is picked by resource id from the chosen size.
        assertEquals(R.drawable.music_cache_20, shadowOf(first.getTextMusicModelValue().getBackground()).getCreatedFromResId());
        cache(a, 0, R.id.radio_canche_sixty);
        // The chosen size is stored under "max_" plus the same scene number the directory uses.
        assertEquals(20, prefs().getInt("max_1", -1));
        assertEquals(R.drawable.music_cache_10, shadowOf(row(a, 0).getTextMusicModelValue().getBackground()).getCreatedFromResId());
        // -1 makes net() clear the active network.
        net(-1);
        // An uncached scene refuses offline play and stays unselected.
        tapScene(a, "午后");
        assertEquals("此场景没有缓存音乐，不能离线播放！", ShadowToast.getTextOfLatestToast());
        toPlay(a);
        click(a, R.id.imgbtn_music_next);
        settle(a, 1500);
        assertEquals("晨光 - 林小雨", text(a, R.id.music_index_music_name));
        // Offline, the service plays the cached file, not a URL.
        assertEquals(new File(dir, "701.mp3").getPath(), MusicPlayIndexFragment._service.getCurrentMusicData().getAudioPath());
        // The cached .lrc yields the same four lines as the online lyric.
        assertEquals(4, ((MusicIndexLrcTextView) a.findViewById(R.id.music_index_lrc)).getMapsMap().size());
        net(ConnectivityManager.TYPE_WIFI);
        toModel(a);
        // The zero choice deletes the scene's cached files and shows the row as unselected.
        cache(a, 0, R.id.radio_canche_zero);
        assertEquals(0, dir.list().length);
        assertEquals(View.VISIBLE, row(a, 0).getImgModelUnselect().getVisibility());
    }

    @Test
    public void mobileDataBarAndNetworkDialog() throws Exception {
        // Mobile data must be set before opening so the first load sees it.
        net(ConnectivityManager.TYPE_MOBILE);
        Activity a = open();
        assertEquals("网络已断开，无法在线播放", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_top_index).getVisibility());
        assertEquals("没有网络，正在播放已缓存的音乐", text(a, R.id.music_index_top_left));
        // nothing has played, so the first-loading cover is up: a touch on the bar and on play still reaches them
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_first_loading).getVisibility());
        // Chooses mobile data in the network dialog, which lets online play go ahead and changes
        // the bar text.
        dialogChoice(a, R.id.music_mobile_network);
        assertEquals("正在用2G/3G网络听歌，点此更改", text(a, R.id.music_index_top_left));
        // touch() dispatches through the window, so a reaction here proves the loading cover lets
        // the touch through; performClick would skip that path.
        touch(a, R.id.imgbtn_music_start_play);
        settle(a, 1500);
        assertEquals("晨光 - 林小雨", text(a, R.id.music_index_music_name));
        assertTrue(MusicPlayIndexFragment.mediaPlayer.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.layout_first_loading).getVisibility());
        dialogChoice(a, R.id.music_setting_wifi);
        // The Wi-Fi choice starts the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Listening locally returns the bar to its cached-music text.
        dialogChoice(a, R.id.music_listen_local);
        assertEquals("没有网络，正在播放已缓存的音乐", text(a, R.id.music_index_top_left));
    }

    @Test
    public void shareNeedsATrackThenSharesIt() throws Exception {
        // Opening with no network means no track starts, so sharing has nothing to share yet.
        net(-1);
        Activity a = open();
        click(a, R.id.sgb_bottom_share_btn);
        assertEquals("请先点击播放！", ShadowToast.getTextOfLatestToast());
        net(ConnectivityManager.TYPE_WIFI);
        click(a, R.id.imgbtn_music_start_play);
        settle(a, 1500);
        click(a, R.id.sgb_bottom_share_btn);
        settle(a, 1000);
        // Sharing fetches the track's small cover (the _100 name) from the server.
        assertFalse(server.requests("/widget/music/covers/701_100.jpg").isEmpty());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle(a, 200);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The share result is logged with its event name and the track's object id.
        assertTrue(logged("share_success_pv") && logged("oid=music:701"));
    }

    @Test
    public void homeShowsThePlayingIndicatorAndStopsTheServiceOnLeaving() throws Exception {
        ActivityController<ShiGuangMainActivity> home = Robolectric.buildActivity(ShiGuangMainActivity.class);
        opened.add(home);
        home.setup();
        // The home tile only starts the music screen; the intent is taken and opened by hand.
        home.get().findViewById(R.id.layout_music).performClick();
        Intent music = shadowOf(home.get()).getNextStartedActivity();
        // The home screen is paused and stopped as it is when covered.
        home.pause().stop();
        ActivityController<MusicMainIndexActivity> c = open(music);
        assertTrue(MusicPlayIndexFragment.mediaPlayer.isPlaying());
        click(c.get(), R.id.sgb_bottom_back_btn);
        assertTrue(c.get().isFinishing());
        // Back only marks the activity finishing, so the test ends its lifecycle here.
        c.pause().stop().destroy();
        home.restart().start().resume();
        settle(home.get(), 300);
        ImageView playing = (ImageView) home.get().findViewById(R.id.main_music_img);
        assertEquals(View.VISIBLE, playing.getVisibility());
        // A running animation on the home indicator shows music is still playing after the music
        // screen is gone.
        assertTrue(((AnimationDrawable) playing.getBackground()).isRunning());
        home.pause().stop().destroy();
        // Destroying home stops the music service and clears the fragment's initialised flag.
        assertEquals(SceneMusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MusicPlayIndexFragment.isInitModelSucc);
    }

    @Test
    public void lrcParserReadsTagsFractionsAndSplitsLongLines() throws Exception {
        // Tag lines (ti, ar, al) produce no lyric lines, and a line with two time tags gives one
        // entry per tag.
        String lrc = "[ti:T]\n[ar:A]\n[al:Album]\n[01:23.45]short\n[00:01.5][00:10.00]twice\n"
                + "[00:20.00]abcdefghijklmnopqrstuvwxyz\n[00:30.00]0123456789012345678901\n";
        LrcParser parser = new LrcParser();
        Map<Long, LyricDetailEntity> lines = parser.parser(new ByteArrayInputStream(lrc.getBytes("UTF-8"))).getLrcMaps();
        // Entries are keyed 0..6 by time order, so "short" at 01:23.45 comes last although it is
        // written first.
        String[] texts = { "twice", "twice", "abcdefghijklm", "nopqrstuvwxyz", "01234567890", "12345678901", "short" };
        // "[00:01.5]" reads the fraction as 5 hundredths, giving 1050; a long line is halved and
        // its second half starts midway to the next line, so (20000+30000)/2 = 25000 and
        // (30000+83450)/2 = 56725.
        long[] times = { 1050, 10000, 20000, 25000, 30000, 56725, 83450 };
        assertEquals(texts.length, lines.size());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], lines.get((long) i).lrc);
            assertEquals(times[i], lines.get((long) i).begintime);
        }
        lines = parser.parser(new ByteArrayInputStream("[00:05.00]abcdefghijklmnopqrstuv".getBytes("UTF-8"))).getLrcMaps();
        // With no following line, the second half of a split line starts 2000 ms after the first,
        // here 5000 → 7000.
        assertEquals(7000, lines.get(1L).begintime);
    }

    @Test
    public void lrcUtilKeepsTheDeliveredLyricsAndAllEmptyLinesSizeTheText() throws Exception {
        // A bare view and a callback that does nothing are enough for the utility; its first
        // argument is null here.
        MusicIndexLrcTextView view = new MusicIndexLrcTextView(app);
        MusicLrcUtil util = new MusicLrcUtil(null, view, new MusicRefreshLrcCallback() {
            public void onDrawLrc(LrcEntity lrcEntity) {
            }

            public void exitLrc() {
            }
        });
        // time tags alone: every line is empty
        LrcEntity lyrics = new LrcParser().parser(new ByteArrayInputStream("[00:01.00]\n[00:02.00]\n".getBytes("UTF-8")));
        util.sendMsg(lyrics);
        // sendMsg hands the lyrics over through the main looper, so the looper is idled before
        // reading them back.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(lyrics, util.getLrcEntity());
        // Sizing with only empty lines must still settle on a word size instead of failing.
        view.SetTextSize();
        assertEquals(15, view.getSIZEWORD());
    }

    @Test
    public void musicUtilFormatsTimeAndOrdersScenes() throws Exception {
        // Milliseconds format as m:ss with seconds truncated: 65999 is 65 s, "1:05", and 999 is
        // "0:00".
        assertEquals("2:35", MusicUtil.getMusicLong(155000));
        assertEquals("1:05", MusicUtil.getMusicLong(65999));
        assertEquals("0:00", MusicUtil.getMusicLong(999));
        List<MusicSceneInfo> list = new ArrayList<MusicSceneInfo>();
        for (int type : new int[] { 5, 3, 1, 4, 2 }) {
            list.add(info(type));
        }
        // The list is sorted by type with the chosen type moved first; type 9 matches none, so the
        // result is simply ascending.
        assertEquals(Arrays.asList(4, 1, 2, 3, 5), types(new MusicUtil().changeModelList(4, list)));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), types(new MusicUtil().changeModelList(9, list)));
    }

    // --- helpers ---

    private static void settle(Activity a, long ms) throws Exception {
        // Advances the screen's clock by ms; the first test shows 2000 ms lowering the countdown
        // by exactly 2 s.
        AppStart.settle(a, ms);
    }

    private Activity open() throws Exception {
        return open(new Intent(app, MusicMainIndexActivity.class)).get();
    }

    private ActivityController<MusicMainIndexActivity> open(Intent intent) throws Exception {
        ActivityController<MusicMainIndexActivity> c = Robolectric.buildActivity(MusicMainIndexActivity.class, intent);
        opened.add(c);
        // setup() creates, starts and resumes; the 2000 ms that follow let the scene load and the
        // first track start.
        settle(c.setup().get(), 2000);
        return c;
    }

    /** type -1 = no network. */
    private void net(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 13, true, NetworkInfo.State.CONNECTED));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int seconds(String time) {
        String[] parts = time.split(":");
        // Assumes "m:ss", e.g. "2:35" → 2×60+35 = 155.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void toModel(Activity a) throws Exception {
        click(a, R.id.layout_music_menu_to_model);
        settle(a, 1000);
    }

    /** Back to the play view; the heart shows the track's state from the next playing callback. */
    private static void toPlay(Activity a) throws Exception {
        click(a, R.id.layout_music_menu_to_play);
        settle(a, 1500);
    }

    private static MusicModelItemView row(Activity a, int i) {
        // Each row keeps its item view object as its tag; getChildAt counts only rows on screen,
        // so i is an on-screen index.
        return (MusicModelItemView) ((ListView) a.findViewById(R.id.music_model_list)).getChildAt(i).getTag();
    }

    private static List<String> rowNames(Activity a) {
        List<String> names = new ArrayList<String>();
        ListView list = (ListView) a.findViewById(R.id.music_model_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(row(a, i).getTextMusicModelName().getText().toString());
        }
        return names;
    }

    private static void tapScene(Activity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.music_model_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Prefix match so "红心" finds the row whatever count it shows; a missing name fails the
            // test.
            if (row(a, i).getTextMusicModelName().getText().toString().startsWith(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** Opens the row's cache choices and picks one; waits out the slide and the preload. */
    private static void cache(Activity a, int i, int choice) throws Exception {
        // The row's left part opens its cache choices; the 1100 ms cover the slide before a choice
        // is clicked.
        row(a, i).getLayoutLeft().performClick();
        settle(a, 1100);
        row(a, i).getGroupCache().findViewById(choice).performClick();
        settle(a, 2500);
    }

    /** A tap at the middle of the view, dispatched to the window as a finger's touch is. */
    private static void touch(Activity a, int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates of the view's centre, so the touch lands wherever the layout put the
        // view.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap; idling afterwards runs the click
        // the view posts.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dialogChoice(Activity a, int id) throws Exception {
        // Tapping the top bar must open the network dialog before a choice in it is clicked.
        touch(a, R.id.music_top_index);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MusicChangeNetworkDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle(a, 300);
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file where the cache-size choice is stored.
        return app.getSharedPreferences("scene_music", Context.MODE_PRIVATE);
    }

    private static List<String> sorted(String[] names) {
        // File.list() has no set order, so the names are sorted before comparing.
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    private static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches anywhere in any logged message, whatever the tag.
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static MusicSceneInfo info(int type) throws Exception {
        // The constructors are not public, so they are opened through reflection; the name "s"
        // plus type is only a label.
        Constructor<MusicScene> scene = MusicScene.class.getDeclaredConstructor(int.class, String.class);
        Constructor<MusicSceneInfo> info = MusicSceneInfo.class.getDeclaredConstructor(MusicScene.class);
        scene.setAccessible(true);
        info.setAccessible(true);
        return info.newInstance(scene.newInstance(type, "s" + type));
    }

    private static List<Integer> types(List<MusicSceneInfo> list) {
        List<Integer> types = new ArrayList<Integer>();
        for (MusicSceneInfo s : list) {
            types.add(s.getType());
        }
        return types;
    }
}
