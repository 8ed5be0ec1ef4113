/*
 * Robolectric tests of where the welcome screen sends each launch. Each test gets a fresh host and
 * content server from AppStart.host, which tearDown stops. routeOf builds the welcome activity
 * with a given intent, runs the looper past the screen's delay, and returns the intent it started.
 * The tests cover the manifest's launch intent, a joke scene marked as coming from a push, and a
 * reading scene with only an article id.
 */
package com.obrabex.apps.shiguangbao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obrabex.apps.shiguangbao.joke.JokeActivity;
import com.obrabex.apps.shiguangbao.reading.ShiGuangReadingDetails;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private ContentServer server;

    @Before
    public void setUp() {
        server = AppStart.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent routeOf(Intent launch) throws Exception {
        Activity welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class, launch).setup().get();
        // 1200 ms give the welcome screen's delayed start enough time to fire; the result is null
        // when it started nothing.
        AppStart.settle(welcome, 1200);
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void launcherOpensHomeAfterItsDelay() throws Exception {
        // The package manager resolves the launch intent from the manifest, so this also checks
        // that the welcome screen is the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ShiGuangWelcomeActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(ShiGuangMainActivity.class.getName(), routeOf(launch).getComponent().getClassName());
    }

    @Test
    public void jokeSceneOpensJokes() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ShiGuangWelcomeActivity.class).putExtra("scene", "joke");
        Intent next = routeOf(launch);
        assertEquals(JokeActivity.class.getName(), next.getComponent().getClassName());
        // The extra is the string "true", not a boolean.
        assertEquals("true", next.getStringExtra("frompush"));
    }

    @Test
    public void readingSceneWithoutImageIdOpensTheArticle() throws Exception {
        // No imageid extra is set, which shows the article still opens without one.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ShiGuangWelcomeActivity.class)
                .putExtra("scene", "reading").putExtra("readingid", "1002");
        Intent next = routeOf(launch);
        assertEquals(ShiGuangReadingDetails.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("readingid"));
    }
}
