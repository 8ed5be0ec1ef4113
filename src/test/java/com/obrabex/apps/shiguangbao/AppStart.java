/*
 * Shared Robolectric harness for the app's tests. host() prepares what the app needs from outside
 * itself and returns the running content server, which the caller owns and must stop. settle()
 * moves the main looper's fake clock forward in step with real sleeps, so delayed messages and
 * replies from worker threads both get through. start() uses these to walk the activity chain: the
 * intent each screen starts becomes the next screen's intent, and show() dumps each screen's
 * visible text and a PNG.
 */
package com.obrabex.apps.shiguangbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrabex.module.music.SceneMusicService;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the host. Starts the content server stand-in, opens the launcher activity from
 * the manifest's MAIN/LAUNCHER intent, lets its delayed message run, follows each activity started, and for each
 * screen prints its visible texts and saves a PNG under target/screens/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ContentServer server = host();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // This takes the first matching activity, and it throws if the manifest declares no
            // MAIN/LAUNCHER activity.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            // Setting the class name makes the intent explicit, so the loop below can load that
            // class by name.
            Intent intent = launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // The chain ends when a screen starts nothing, or after ten screens, so two screens
            // that start each other cannot loop forever.
            for (int screen = 1; intent != null && screen <= 10; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                // The 1500 ms are long enough for the welcome screen's delayed start to fire
                // before its started intents are read.
                settle(activity, 1500);
                show(activity, screen);
                // getNextStartedActivity removes the intent it returns and gives null when none is
                // queued, which ends the loop.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            // The server is stopped even when a screen throws, so its port is free for the next
            // test.
            server.stop();
        }
    }

    /**
     * The host's part that Robolectric leaves out: the content server stand-in on the proxy's port, the music
     * service created for the app's bindService calls, a length for each audio the MediaPlayer is given, and the
     * framework's clock (Time.setToNow) set to the wall time that the app's System.currentTimeMillis reads. As on
     * a device, unbinding does not report a lost connection.
     */
    public static ContentServer host() {
        Application app = RuntimeEnvironment.getApplication();
        // This keeps framework time reads such as Time.setToNow consistent with the app's
        // wall-clock reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Every media source reports a 30-second duration and finishes preparing 10 ms after
        // prepare is called.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        Intent music = new Intent(app, SceneMusicService.class);
        // One service instance is created, and its binder is handed to every bindService call for
        // this component.
        SceneMusicService service = Robolectric.buildService(SceneMusicService.class, music).create().get();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SceneMusicService.class), service.onBind(music));
        // The port comes from the http.proxyPort system property and falls back to 18080; tests
        // that restart the server use the same expression so they land on the same port.
        return ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
    }

    /** Lets the main looper run its delayed messages and the answers of worker threads for about ms. */
    public static void settle(Activity activity, long ms) throws InterruptedException {
        // Time advances in 100 ms steps, and a duration that is not a multiple of 100 rounds up;
        // for example, 1100 gives 11 steps and 50 gives one step.
        for (long waited = 0; waited < ms; waited += 100) {
            // idleFor runs messages due within the fake 100 ms, while the real sleep below gives
            // worker threads time to answer and post back.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    public static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
        print(root);
        // The size is at least 1×1, because createBitmap throws on a zero width or height when the
        // decor view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the screen number and the activity's simple name, for example
        // 1-ShiGuangWelcomeActivity.png, relative to the working directory.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print as well;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
