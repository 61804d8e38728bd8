/*
 * Runs whole user jobs through the real activities against the LockServer set up in AppTest. Each
 * test starts from a login and drives the screens that the app starts, by clicks, typed text,
 * popup menus and dialogs. It then checks what is on screen and what the server or the stored
 * config holds. AppTest's helpers start each activity the app asks for, idle the main looper, and
 * poll for replies that arrive on background threads.
 */
package com.obtatra.klicslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.klicslock.mylock.RecordActivity;
import com.obtatra.klicslock.mylock.ShareLocksActivity;
import com.obtatra.klicslock.utils.AppUpgradeService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import server.LockServer;

/** Login, language, records, sharing, push and update, each from the app's start. */
public class AppJobsTest extends AppTest {

    @Test
    public void mailAccountLogsInToMainActivity() throws Exception {
        Activity main = login(ANN, "secret");
        assertTrue(main instanceof MainActivity);
        assertEquals(ANN, app.getConfig().getData("email"));
        assertEquals("" + server.uid(ANN), app.getConfig().getData("UID"));
        // The password must not be stored as a value anywhere in the default shared preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("secret"));
    }

    @Test
    public void menuAndSettingsSwitchLanguage() throws Exception {
        Activity main = login(ANN, "secret");
        click(main, R.id.catalogue_layou);
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        // The expected text keeps the first and last letters of the name before the @, four stars
        // between them, and the whole domain.
        assertEquals("a****n@example.com", ((TextView) menu.findViewById(R.id.logo_name)).getText().toString());
        menu.findViewById(R.id.view_setting).performClick();
        Activity settings = next();
        assertEquals(String.format(app.getString(R.string.version_number), "1.0"),
                ((TextView) settings.findViewById(R.id.version_number)).getText().toString());
        click(settings, R.id.currently_language);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.chinese).performClick();
        // Picking a language makes the app start the main screen again, and the test follows that
        // new instance.
        main = next();
        Configuration zh = new Configuration();
        zh.setLocale(Locale.SIMPLIFIED_CHINESE);
        String chinese = app.createConfigurationContext(zh).getString(R.string.main_no_lock);
        zh.setLocale(Locale.ENGLISH);
        // The check below would prove nothing if the string were the same in both locales, so that
        // difference is asserted first.
        assertNotEquals(chinese, app.createConfigurationContext(zh).getString(R.string.main_no_lock));
        // With no locks, the pager holds one page, showing the no-lock text in Chinese.
        assertEquals(chinese + ";", pages(main));
        assertEquals("zh", app.getConfig().getData("language"));
    }

    @Test
    public void recordsListOpeningsNewestFirst() throws Exception {
        Activity main = login(ANN, "secret");
        int first = addLock(ANN, "Front door", 1);
        int second = addLock(ANN, "Garage", 2);
        // Sent as another client would send them, these two requests become the two records;
        // Garage is sent last and so must head the list.
        request(251, "user_id", server.uid(ANN), "lock_id", first, "type", 1);
        request(251, "user_id", server.uid(ANN), "lock_id", second, "type", 1);
        menu(main, R.id.go_record);
        Activity records = next();
        assertTrue(records instanceof RecordActivity);
        ListView list = records.findViewById(R.id.listView1);
        waitFor(() -> app.getUserInfo().mRecordJSONs.length() == 2);
        // A ListView creates its row views only after measure and layout, so both are done by hand
        // before getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView newest = list.getChildAt(0).findViewById(R.id.news_tile);
        assertEquals("Garage", newest.getText().toString());
        // The older row, Front door, shows the account that opened it.
        assertEquals(ANN, ((TextView) list.getChildAt(1).findViewById(R.id.news_details)).getText().toString());
    }

    @Test
    public void ownerSharesLockWithAnotherAccount() throws Exception {
        addLock(ANN, "Front door", 1);
        Activity main = login(ANN, "secret");
        // The share button needs the lock list, which arrives from a background request.
        waitFor(() -> app.getLockObjs().size() == 1);
        click(main, R.id.share_key);
        Activity shares = next();
        Activity share = next(shares);
        type(share, R.id.share_email, "nobody@example.com");
        click(share, R.id.share_submit);
        // An address with no account is refused with a toast, and the share screen stays open for
        // the next try.
        waitForToast(R.string.share_emailbnwk);
        type(share, R.id.share_email, BOB);
        click(share, R.id.share_submit);
        waitFor(share::isFinishing);
        // The share screen was started for a result, so result code 1 is delivered by hand as
        // Android would on finish; the list's first item must then name Bob.
        shadowOf(shares).receiveResult(shadowOf(shares).getNextStartedActivityForResult().intent, 1, null);
        ListView list = shares.findViewById(R.id.listView1);
        assertEquals(BOB, ((JSONObject) list.getAdapter().getItem(0)).getString("share_name"));
        menu(main, R.id.main_log_out);
        confirm();
        login(BOB, "bobpw");
        waitFor(() -> app.getLockObjs().size() == 1);
        // After logging in, Bob sees the one shared lock, with type 1.
        assertEquals(1, app.getLockObjs().get(0).type);
    }

    /** Follows the activity that the given one started for a result. */
    private Activity next(Activity from) throws Exception {
        // Drops the activity intent already queued by the list screen, so the next started
        // activity is the one the share_lock click starts.
        shadowOf(app).getNextStartedActivity();
        click(from, R.id.share_lock);
        return next();
    }

    @Test
    public void pushSubmitsClientIdAndRefreshesLocks() throws Exception {
        Activity main = login(ANN, "secret");
        // Advancing the looper one second lets delayed work after login run before the test polls
        // for the push id.
        later(1000);
        waitFor(() -> !app.getConfig().getData("Pushid").isEmpty());
        assertEquals(app.getConfig().getData("Pushid"), server.pushId(server.uid(ANN)));
        addLock(ANN, "Front door", 1);
        // The lock is added on the server only; the app learns of it through the push broadcast.
        pushLockUpdate();
        waitFor(() -> app.getLockObjs().size() == 1);
        waitFor(() -> pages(main).equals("Front door;"));
    }

    @Test
    public void newerVersionOffersDownloadAndInstall() throws Exception {
        login(ANN, "secret");
        Thread.sleep(300);
        idle();
        // With the server at the app's own version, no update dialog may appear after the check
        // has had time to run.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.stop();
        // A fresh server on a new port that reports version 2; useServer points the app at it.
        useServer(LockServer.start(0, "--user", ANN + ":secret", "--version", "2:2.0"));
        app.getConfig().saveData("user_id", "");
        login(ANN, "secret");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        Intent download = shadowOf(app).getNextStartedService();
        // Other services started at login come first in the queue, so entries are skipped until
        // the upgrade service's intent is found.
        while (!AppUpgradeService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        // The started service is not run by itself here; building it with that intent and calling
        // startCommand launches the download thread, whose installer start is then awaited.
        Robolectric.buildService(AppUpgradeService.class, download).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must be non-empty.
        assertTrue(new File(app.getFilesDir(), "update.apk").length() > 0);
    }

    @Test
    public void twoBackPressesExit() throws Exception {
        Activity main = login(ANN, "secret");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.quit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press right after the first finishes the main screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
