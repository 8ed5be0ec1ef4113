/*
 * Robolectric tests for the about screen's update check, the upgrade dialog's ignore and download
 * paths, the home screen's own upgrade check, and sending feedback. Every test gets a fresh host
 * and running server from AppStart.host in setUp, and tearDown stops that server. The helpers fake
 * the installed version name, build the about activity, tap check-update, and run the looper long
 * enough for the server's answer to arrive. The tests then read the result from the latest dialog,
 * the latest toast, the next started intent, and the requests the server recorded. A test that
 * wants a different installed version must set it before it builds the activity.
 */
package com.obrabex.apps.shiguangbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private ContentServer server;

    @Before
    public void setUp() {
        // A new server per test keeps one test's recorded requests out of the next test's
        // assertions.
        server = AppStart.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The installed app's version name becomes this one. */
    private void installedVersion(String name) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // This edits the package manager's stored PackageInfo in place, so later getPackageInfo
        // calls for this package return the new versionName.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = name;
    }

    private Activity about() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** Taps "check update" and returns the upgrade dialog it shows. */
    private Dialog checkUpdate(Activity about) throws Exception {
        about.findViewById(R.id.about_check_update_btn).performClick();
        // The 400 ms give the config request time to be answered and its result time to be posted
        // to the main looper.
        AppStart.settle(about, 400);
        // This is null when no dialog has been shown, which is what the up-to-date case expects.
        return ShadowDialog.getLatestDialog();
    }

    private static View ignore(Dialog dialog) {
        return dialog.findViewById(R.id.dialog_upgrade_ignore);
    }

    @Test
    public void aboutShowsTheVersionAndCheckUpdateSaysLatest() throws Exception {
        Activity about = about();
        assertEquals("1.1.0", ((TextView) about.findViewById(R.id.about_version_name)).getText().toString());
        // With the default installed 1.1.0, the check opens no dialog and only shows the
        // latest-version toast.
        assertEquals(null, checkUpdate(about));
        assertEquals(about.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
        // The about screen asks for a config key of its own; the home screen's check sends a
        // different key (see homeChecksForAnUpgradeWithItsOwnKey).
        assertEquals("prod.version.android.C101", server.requests("/config.json").get(0).get("key"));
    }

    @Test
    public void optionalUpgradeCanBeIgnoredOrDownloadedAndInstalled() throws Exception {
        // With 1.0.5 installed the served config offers 1.1.0 as an optional upgrade; with 0.9.9
        // below, it forces the upgrade.
        installedVersion("1.0.5");
        Activity about = about();
        Dialog dialog = checkUpdate(about);
        assertTrue(dialog.isShowing());
        String detail = ((TextView) dialog.findViewById(R.id.dialog_upgrade_detail)).getText().toString();
        // The detail text must hold the installed version, the offered version and the release
        // notes.
        assertTrue(detail, detail.contains("当前版本 : 1.0.5") && detail.contains("更新版本 : 1.1.0") && detail.contains("修复若干问题"));
        ignore(dialog).performClick();
        assertFalse(dialog.isShowing());
        // Ignoring an optional upgrade only closes the dialog and leaves the process alive.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A second check opens a new dialog, because the first one was dismissed.
        dialog = checkUpdate(about);
        dialog.findViewById(R.id.dialog_upgrade_upgrade).performClick();
        // Tapping upgrade replaces the dialog with a progress dialog while the APK downloads.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppStart.settle(about, 500);
        assertFalse(progress.isShowing());
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The APK is saved under the external files directory as app-<offered version>.apk, here
        // app-1.1.0.apk.
        assertEquals(new File(about.getExternalFilesDir(null), "app-1.1.0.apk"), apk);
        // A non-empty file shows the download body was actually written, not just that the file
        // was created.
        assertTrue(apk.length() > 0);
    }

    @Test
    public void forcedUpgradeCannotBeIgnoredAndAFailedDownloadEndsTheApp() throws Exception {
        installedVersion("0.9.9");
        Activity about = about();
        Dialog dialog = checkUpdate(about);
        // A forced upgrade hides the ignore button, so the user can only upgrade.
        assertEquals(View.GONE, ignore(dialog).getVisibility());
        // Stopping the server before the tap makes the download fail.
        server.stop();
        dialog.findViewById(R.id.dialog_upgrade_upgrade).performClick();
        AppStart.settle(about, 300);
        // A failed forced download kills the app's process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void homeChecksForAnUpgradeWithItsOwnKey() throws Exception {
        installedVersion("1.0.5");
        // The home screen checks for an upgrade by itself on start, with no tap.
        Activity home = Robolectric.buildActivity(ShiGuangMainActivity.class).setup().get();
        AppStart.settle(home, 400);
        assertEquals("prod.version.C101", server.requests("/config.json").get(0).get("key"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The home screen's check on 1.0.5 is optional, so ignore stays visible.
        assertEquals(View.VISIBLE, ignore(dialog).getVisibility());
    }

    @Test
    public void feedbackIsSentAndThanked() throws Exception {
        Activity about = about();
        about.findViewById(R.id.about_feedback_btn).performClick();
        // Robolectric only records the started intent, so the feedback activity is built from it
        // here.
        Activity feedback = Robolectric.buildActivity(SGBFeedbackActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_contact_text)).setText("me@example.org");
        ((EditText) feedback.findViewById(R.id.feedback_msg_text)).setText("很好用");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        AppStart.settle(feedback, 400);
        Map<String, String> sent = server.requests("/feedback.json").get(0);
        assertEquals("me@example.org", sent.get("contact"));
        assertEquals("很好用", sent.get("content"));
        // Channel and version are the defaults that the other tests also see: channel C101 and
        // version name 1.1.0.
        assertEquals("C101", sent.get("channel"));
        assertEquals(Build.MODEL, sent.get("device"));
        assertEquals("1.1.0", sent.get("version"));
        assertEquals(feedback.getString(R.string.feedback_submit_succ), ShadowToast.getTextOfLatestToast());
        feedback.findViewById(R.id.sgb_bottom_back_btn).performClick();
        // The bottom back button finishes the feedback screen.
        assertTrue(feedback.isFinishing());
    }
}
