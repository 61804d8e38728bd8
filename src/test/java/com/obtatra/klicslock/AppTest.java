package com.obtatra.klicslock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.obtatra.klicslock.bluetooth.BLEHandleService;
import com.obtatra.klicslock.bluetooth.BluetoothLeService;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.newactivity.NewLoginAvtivity;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.LockServer;

/**
 * Runs the app in Robolectric with the server stand-in on an ephemeral port. The test plays the
 * host: it binds the app's services, starts the activities the app asks for and idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String ANN = "ann@example.com", PHONE = "5550001", BOB = "bob@example.com";
    protected LockServer server;
    protected SysApp app;

    @Before
    public void startHost() throws Exception {
        server = LockServer.start(0, "--user", ANN + ":secret", "--user", PHONE + ":phonepw",
                "--user", BOB + ":bobpw", "--version", "1:1.0");
        app = SysApp.getMe();
        useServer(server);
        ShadowApplication host = shadowOf(app);
        host.grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The default notification sound, which MainActivity plays when a lock opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class), Robolectric.setupService(BluetoothLeService.class).onBind(null));
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEHandleService.class),
                new ComponentName(app, BLEHandleService.class), Robolectric.setupService(BLEHandleService.class).onBind(null));
    }

    /** Points the app's server address setting at the stand-in. */
    protected void useServer(LockServer server) {
        this.server = server;
        app.getConfig().saveData("server_url", "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    /** Starts the next activity that the app asked for. */
    protected Activity next() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (replies come from other threads). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void waitForToast(int string) throws InterruptedException {
        waitFor(() -> app.getString(string).equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Logs in on the login screen and returns the screen it leads to. */
    protected Activity login(String account, String password) throws Exception {
        Activity login = start(NewLoginAvtivity.class, null);
        type(login, R.id.login_account, account);
        type(login, R.id.login_password, password);
        click(login, R.id.login_btn);
        waitFor(login::isFinishing);
        return next();
    }

    /** A request as another client would send it (fields as name, value pairs). */
    protected JSONObject request(int code, Object... fields) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < fields.length; i += 2) map.put(fields[i].toString(), fields[i + 1].toString());
        return (JSONObject) new NetInterface(null).send(code, map).obj;
    }

    protected int addLock(String owner, String name, int n) throws Exception {
        return request(231, "user_id", server.uid(owner), "lock_name", name,
                "lock_mac", String.format("AA:BB:CC:DD:EE:%02X", n), "lock_num", "N" + n).getInt("lock_id");
    }

    /** The push service delivers the message that the user's lock list changed. */
    protected void pushLockUpdate() {
        Intent push = new Intent(PushManager.ACTION).setPackage(app.getPackageName());
        app.sendBroadcast(push.putExtra("action", 10001).putExtra("payload", "{\"type\":1}".getBytes()));
    }

    /** Opens the account menu of MainActivity and picks an entry. */
    protected void menu(Activity main, int entry) {
        click(main, R.id.catalogue_layou);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        idle();
    }

    /** Answers the dialog on screen with its positive button. */
    protected void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The lock names on MainActivity's pages, e.g. "Door;Gate;". */
    protected static String pages(Activity main) {
        ViewPager pager = main.findViewById(R.id.main_viewpager);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            View page = pager.findViewWithTag("Lockview" + i);
            s.append(page == null ? "?" : ((TextView) page.findViewById(R.id.lock_name)).getText()).append(';');
        }
        return s.toString();
    }

    /** The activity's name and the texts that it shows. */
    protected static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName() + ":");
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
