package com.obtatra.klicslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatra.klicslock.mylock.ShareLocksActivity;
import com.obtatra.klicslock.newactivity.NewLoginAvtivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;

/** The jobs that show the server's answer, each run from the login screen as a user drives them. */
public class ServerJobsTest extends AppTest {

    /**
     * Shares the owner's lock with the account at the given mail address through request 214; the
     * reply is ignored.
     */
    private void share(String owner, int lock, String to) {
        request(214, "user_id", server.uid(owner), "lock_id", lock, "email", to);
    }

    @Test
    public void lockListSyncRebuildsPagesAndSharedLockIsRefused() throws Exception {
        addLock(ANN, "Door", 1);
        Activity main = login(ANN, "secret");
        waitFor(() -> pages(main).equals("Door;"));
        // BOB's lock reaches ANN only as a share, so a new MainActivity must load it from the
        // server to show both pages.
        share(BOB, addLock(BOB, "Gate", 2), ANN);
        Activity reopened = start(MainActivity.class, null);
        waitFor(() -> pages(reopened).equals("Door;Gate;"));

        menu(reopened, R.id.go_main_lock);
        Activity locks = next();
        ListView list = locks.findViewById(R.id.listView1);
        // Row 1 is expected to be the shared Gate: opening it is refused with a toast, while row
        // 0, ANN's own Door, opens ShareLocksActivity for position 0.
        list.getChildAt(1).performClick();
        waitForToast(R.string.error_2527_str);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareLocksActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("position", -1));
    }

    @Test
    public void ownerRemovesShareThenDeletesLock() throws Exception {
        int lock = addLock(ANN, "Door", 1);
        share(ANN, lock, BOB);
        Activity main = login(ANN, "secret");
        waitFor(() -> pages(main).equals("Door;"));
        click(main, R.id.share_key);
        Activity shares = next();
        ListView list = shares.findViewById(R.id.listView1);
        // Both the adapter count and a laid-out row are needed before row 0's text can be read.
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() > 0);
        assertEquals(BOB, ((TextView) list.getChildAt(0).findViewById(R.id.share_lock_name)).getText().toString());

        list.getChildAt(0).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Removing the share leaves a news entry for BOB, fetched here with request 218 from
        // offset 0.
        JSONObject news = request(218, "user_id", server.uid(BOB), "offset", 0, "limit", 20)
                .getJSONArray("infos").getJSONObject(0);
        assertEquals(1, news.getInt("type"));
        assertEquals("Door", news.getString("lock_name"));

        // operation_bt deletes the lock itself: the screen closes, the app's lock list empties and
        // MainActivity falls back to its no-lock page.
        click(shares, R.id.operation_bt);
        confirm();
        waitFor(shares::isFinishing);
        assertTrue(app.getLockObjs().isEmpty());
        assertEquals(-1, server.lockJihuo(lock));
        waitFor(() -> pages(main).equals(app.getString(R.string.main_no_lock) + ";"));
    }

    @Test
    public void newsLoadsSecondPageOnScrollToFooter() throws Exception {
        // Twenty-five entries exceed the first page of 20, so a second page is needed.
        for (int i = 0; i < 25; i++) { // Bob shares a lock with Ann and deletes it: news for Ann
            int lock = addLock(BOB, "L" + i, i);
            share(BOB, lock, ANN);
            request(233, "user_id", server.uid(BOB), "lock_id", lock);
        }
        Activity main = login(ANN, "secret");
        menu(main, R.id.go_main_news);
        NewsActivity news = (NewsActivity) next();
        ListView list = news.findViewById(R.id.listView1);
        // NewsActivity.mRecordArray is static, so the test reads the loaded entries from it
        // directly.
        waitFor(() -> NewsActivity.mRecordArray.length() == 20 && list.getChildCount() > 0);

        // Position 20 lies past the 20 loaded rows, so the footer is on screen when scrolling
        // stops.
        list.setSelection(20); // the footer
        idle();
        String url = app.getConfig().getData("server_url");
        // A closed port makes the second-page request fail, which must show the network toast
        // without losing the page offset.
        app.getConfig().saveData("server_url", "http://127.0.0.1:" + closedPort() + "/");
        news.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitForToast(R.string.str_error_network);
        app.getConfig().saveData("server_url", url); // the next try asks for the same page
        news.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> NewsActivity.mRecordArray.length() == 25);
        JSONArray all = NewsActivity.mRecordArray;
        for (int i = 0; i < 25; i++) {
            // Entries arrive newest first: the lock made last, L24, comes first and L0 last.
            assertEquals("L" + (24 - i), all.getJSONObject(i).getString("lock_name"));
        }
    }

    @Test
    public void loginRefusalsThenFindPassword() throws Exception {
        Activity login = start(NewLoginAvtivity.class, null);
        type(login, R.id.login_account, ANN);
        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_btn);
        // A wrong password is refused with its own message and the login screen stays open.
        waitForToast(R.string.error_2502_str);
        assertFalse(login.isFinishing());

        String url = app.getConfig().getData("server_url");
        app.getConfig().saveData("server_url", "http://127.0.0.1:" + closedPort() + "/");
        click(login, R.id.login_btn);
        waitForToast(R.string.str_error_network);
        assertFalse(login.isFinishing());
        app.getConfig().saveData("server_url", url);

        click(login, R.id.forget_password);
        Activity find = next();
        type(find, R.id.email_num, ANN);
        click(find, R.id.getfindcode);
        waitFor(() -> server.lastCode(ANN) != null);
        type(find, R.id.Findcode_num, server.lastCode(ANN));
        type(find, R.id.findpassword, "fresh1");
        type(find, R.id.cf_findpassword, "fresh1");
        click(find, R.id.Findpassword_btn);
        waitForToast(R.string.findpasswordsucessful);
        // The new password must not be kept as a plain value in the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("fresh1"));
        assertTrue(login(ANN, "fresh1") instanceof MainActivity);
    }

    @Test
    public void changePasswordThenLogOut() throws Exception {
        Activity main = login(ANN, "secret");
        menu(main, R.id.view_setting);
        Activity setting = next();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.set_mixing).getVisibility());
        click(setting, R.id.set_mixing);
        Activity change = next();
        // Opening the change screen has the server issue a code; the test waits until it exists.
        waitFor(() -> server.lastCode(ANN) != null);
        // Picks a code sure to differ from the issued one: 2222 if that is 1111, else 1111.
        type(change, R.id.changecode_num, server.lastCode(ANN).equals("1111") ? "2222" : "1111");
        type(change, R.id.changepassword, "fresh2");
        type(change, R.id.cf_changepassword, "fresh2");
        click(change, R.id.changepassword_btn);
        waitForToast(R.string.codebd); // a wrong code changes nothing
        type(change, R.id.changecode_num, server.lastCode(ANN));
        type(change, R.id.changepassword, "fresh2");
        type(change, R.id.cf_changepassword, "fresh2");
        click(change, R.id.changepassword_btn);
        waitForToast(R.string.xiugaisucessful);

        menu(main, R.id.main_log_out);
        confirm();
        assertTrue(main.isFinishing());
        // Log-out must clear all three identity values; the joined text is empty only if each one
        // is an empty string.
        assertEquals("", app.getConfig().getData("UID") + app.getConfig().getData("user_id")
                + app.getConfig().getData("email"));
        // The server address is a setting too: the next login must still reach the server.
        assertEquals("http://127.0.0.1:" + server.port() + "/", app.getConfig().getData("server_url"));
        // Log-out hands over to the login screen, and the changed password then leads to a
        // MainActivity that stays open.
        assertTrue(next() instanceof NewLoginAvtivity);
        Activity again = login(ANN, "fresh2");
        assertTrue(again instanceof MainActivity);
        assertFalse(again.isFinishing());
    }

    /**
     * Binds an ephemeral port and closes it at once, giving a port number that nothing listens on.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void phoneAccountBindsEmail() throws Exception {
        Activity bind = login(PHONE, "phonepw");
        assertTrue(bind instanceof BindemailboxActivity);
        type(bind, R.id.emailname, "pat@example.com");
        click(bind, R.id.submit);
        // The bind reply is handled after a request on another thread, so the test waits until the
        // app starts the next activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity main = next();
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        assertEquals("pat@example.com", app.getConfig().getData("email"));
        // Binding attaches the new mail address to the phone account's own user id.
        assertEquals(server.uid(PHONE), server.uid("pat@example.com"));
    }
}
