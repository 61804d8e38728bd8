/*
 * Drives the app against LockDevice objects that advertise and answer its Bluetooth traffic, plus
 * the LockServer from AppTest. serveUntil repeats rounds in which every device in the nearby list
 * answers, followed by 300 ms of looper time, until a condition holds, and fails after 100 rounds.
 * Because activities here are driven by hand, leave and back replay the lifecycle calls Android
 * makes when a screen is covered and uncovered. back also delivers the result of the screen that
 * closed.
 */
package com.obtatra.klicslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obtatra.klicslock.addlock.ScanAddActivity;
import com.obtatra.klicslock.bluetooth.BLEHandleService;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.mylock.ShareLocksActivity;
import com.obtatra.klicslock.setkey.SetKeyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import lock.LockDevice;

/** Adding, activating, opening a lock and setting its key, from the login on, with the lock stand-in. */
public class BluetoothTest extends AppTest {
    /**
     * MAC is the lock that addNearbyLock finds. WRONG_KEY is a well-formed 16-hex-digit key that
     * differs from the lock's, used to make an opening fail.
     */
    private static final String MAC = "A4:C1:38:5E:00:01", WRONG_KEY = "0123456789ABCDEF";
    private final LockDevice lock = new LockDevice(MAC);
    /**
     * Only devices in this list answer during serveUntil; a test appends more before it logs in.
     */
    private final List<LockDevice> nearby = new ArrayList<>(Arrays.asList(lock));

    @Test
    public void newLockIsAddedActivatedAndOpened() throws Exception {
        MainActivity main = addNearbyLock();
        connect(main);
        // jihuo becomes 1 once activation finishes; after that, the server's flag and the key held
        // by the device must agree with the server.
        serveUntil(() -> lockObj().jihuo == 1);
        int id = lockObj().lock_id;
        assertEquals(1, server.lockJihuo(id));
        assertEquals(server.lockKey(id), lock.key());

        comeBack(main); // auto-open is on for a new lock
        serveUntil(() -> lock.isOpen() && server.recordCount() == 1);

        click(main, R.id.if_seconds); // auto-open off
        comeBack(main);
        // With auto-open off, coming back must leave the lock shut.
        assertFalse(lock.isOpen());
        // Only the app's copy of the key is changed, so the manual open is refused with a toast
        // while the device stays locked.
        lockObj().key = WRONG_KEY;
        click(main, R.id.click_lock);
        serveUntil(() -> app.getString(R.string.main_open_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lock.isOpen());
        // Putting the server's key back lets the next click open the lock and add a second record.
        lockObj().key = server.lockKey(id);
        click(main, R.id.click_lock);
        serveUntil(() -> lock.isOpen() && server.recordCount() == 2);
        menu(main, R.id.go_record); // both openings are in the records
        next();
        waitFor(() -> app.getUserInfo().mRecordJSONs.length() == 2);
        // Record 0 names Front door, the only lock here.
        assertEquals("Front door", app.getUserInfo().mRecordJSONs.getJSONObject(0).getString("lock_name"));
    }

    @Test
    public void ownerSetsNewKeyAndOpensWithIt() throws Exception {
        MainActivity main = addNearbyLock();
        connect(main);
        serveUntil(() -> lockObj().jihuo == 1);
        // newKey is 16 upper-case hex digits; it is typed in lower case, so the asserts below show
        // that the value reaches the device and server in upper case.
        String oldKey = lock.key(), newKey = "A1B2C3D4E5F60718";

        click(main, R.id.share_key);
        leave(main);
        Activity share = next();
        assertTrue(share instanceof ShareLocksActivity);
        // The temporary password is three digits, each from 1 to 9.
        assertTrue(text(share, R.id.temporary_password).matches("[1-9]{3}"));
        click(share, R.id.set_key_str);
        leave(share);
        Activity setKey = next();
        assertTrue(setKey instanceof SetKeyActivity);
        type(setKey, R.id.new_key, "12345");
        // Five digits are refused with a format error, and the screen stays open.
        click(setKey, R.id.setkey_submit);
        waitForToast(R.string.key_format_error);
        type(setKey, R.id.new_key, newKey.toLowerCase());
        click(setKey, R.id.setkey_submit);
        // Success needs the device to answer the key change, so the lock must be served until the
        // screen finishes.
        serveUntil(setKey::isFinishing);
        assertEquals(newKey, lock.key());
        assertEquals(newKey, server.lockKey(lockObj().lock_id));
        // Result code 1 is what the share screen receives when back replays it.
        assertEquals(1, shadowOf(setKey).getResultCode());
        // Each screen resumes with the result of the one closed over it; after both steps, the
        // main screen's lock object holds the new key.
        back(share, setKey);
        click(share, R.id.return_bt);
        back(main, share);

        assertEquals(newKey, lockObj().key);
        // Putting the old key back in the app's copy makes the auto-open on return fail.
        lockObj().key = oldKey;
        comeBack(main); // auto-open with the old key
        serveUntil(() -> app.getString(R.string.main_open_fail).equals(ShadowToast.getTextOfLatestToast()));
        lockObj().key = newKey;
        click(main, R.id.click_lock);
        serveUntil(lock::isOpen);
    }

    @Test
    public void pagesFollowNearbyLockAndBluetoothSwitch() throws Exception {
        // addLock formats n into the last MAC byte, so n=2 gives AA:BB:CC:DD:EE:02, the same
        // address as the gate device below; each page has a device in range.
        addLock(ANN, "Door", 1);
        addLock(ANN, "Gate", 2);
        int yard = addLock(ANN, "Yard", 3);
        LockDevice gate = new LockDevice("AA:BB:CC:DD:EE:02"), yardLock = new LockDevice("AA:BB:CC:DD:EE:03");
        nearby.add(new LockDevice("AA:BB:CC:DD:EE:01"));
        nearby.add(gate);
        nearby.add(yardLock);
        MainActivity main = (MainActivity) login(ANN, "secret");
        ViewPager pager = main.findViewById(R.id.main_viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        // There is one indicator dot per lock page.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.spot_view)).getChildCount());
        gate.advertise(); // message 8: the page of the lock in range, and its link
        serveUntil(() -> pager.getCurrentItem() == 1 && app.getString(R.string.connect_string)
                .equals(text(pager.findViewWithTag("Lockview1"), R.id.main_lock_connect)));
        // Locking holds the index of the linked page: 1 for Gate.
        assertEquals(1, app.getUserInfo().Locking);
        pushLockUpdate(); // the rebuilt pages start at the first lock, on screen too
        waitFor(() -> app.getUserInfo().Locking == 0 && pager.getCurrentItem() == 0);

        yardLock.advertise();
        idle();
        // Yard is page 2, and advertising brings both the pager and Locking to it.
        serveUntil(() -> pager.getCurrentItem() == 2 && app.getUserInfo().Locking == 2);
        request(233, "user_id", server.uid(ANN), "lock_id", yard); // deleted elsewhere: the list shrinks
        pushLockUpdate();
        // The pager follows the server's list, which is now down to two locks.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1); // a swipe to the next lock links to it
        serveUntil(() -> app.getUserInfo().Locking == 1 && app.getString(R.string.connect_string)
                .equals(text(pager.findViewWithTag("Lockview1"), R.id.main_lock_connect)));

        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        main.sendBroadcast(off.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        serveUntil(() -> app.getString(R.string.no_connect_string)
                .equals(text(pager.findViewWithTag("Lockview1"), R.id.main_lock_connect)));
        // The same intent object is reused; putExtra replaces the state before this second
        // broadcast.
        main.sendBroadcast(off.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Turning Bluetooth back on is announced with a toast.
        waitForToast(R.string.ble_open_str);

        pager.setCurrentItem(0); // a swipe back to the first lock links to it
        serveUntil(() -> app.getUserInfo().Locking == 0 && app.getString(R.string.connect_string)
                .equals(text(pager.findViewWithTag("Lockview0"), R.id.main_lock_connect)));
    }

    @Test
    public void handleServiceReleasesBluetoothWhenDestroyed() {
        ServiceController<BLEHandleService> handle = Robolectric.buildService(BLEHandleService.class).create();
        handle.get().sethandler(new Handler(Looper.getMainLooper()), false); // the scan starts
        // The count before destroy includes the receiver that the service registered, so exactly
        // one must go.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        handle.destroy();
        // Destroying the service must remove its scan callback from the adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        // The single service connection it bound is recorded as unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** Logs in, adds the lock from the main screen's placeholder page and returns the main screen showing it. */
    private MainActivity addNearbyLock() throws Exception {
        MainActivity main = (MainActivity) login(ANN, "secret");
        for (int i = 0; i < 5; i++) { // the user looks at the screen: the lock list request (211) completes
            Thread.sleep(200);
            idle();
        }
        // The placeholder page's image opens the add screen.
        click(main, R.id.main_lock_img);
        leave(main);
        Activity add = next();
        assertTrue(add instanceof ScanAddActivity);
        lock.advertise();
        idle();
        // Picking row 0 of the popup list of found locks fills the MAC field with that lock's
        // address.
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lock_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(MAC, text(add, R.id.lock_mac));
        new LockDevice("A4:C1:38:5E:00:02").advertise(); // found with the list closed: listed when it opens
        idle();
        click(add, R.id.click_select_mac);
        assertEquals(2, ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lock_list)).getAdapter().getCount());
        // The lock number is filled only after the device has answered, as sixteen upper-case hex
        // digits.
        serveUntil(() -> text(add, R.id.lock_num).matches("[0-9A-F]{16}"));
        type(add, R.id.lock_name, "Front door");
        click(add, R.id.add_lock);
        waitFor(add::isFinishing);
        // The main screen gets the add screen's result, then shows the new lock's name.
        back(main, add);
        assertEquals("Front door", text(main, R.id.lock_name));
        // The stored lock keeps the number that the add screen showed.
        assertEquals(text(add, R.id.lock_num), lockObj().lock_num);
        return main;
    }

    /** The lock comes in range: the main screen connects; the lock answers the status request and the order after it. */
    private void connect(MainActivity main) throws InterruptedException {
        lock.advertise();
        // The link is up once connect_string shows; the two rounds, 300 ms apart, give the device
        // one answer per message that follows.
        serveUntil(() -> text(main, R.id.main_lock_connect).equals(app.getString(R.string.connect_string)));
        for (int i = 0; i < 2; i++) {
            lock.serve();
            later(300);
        }
    }

    /** The user leaves the app and comes back with the lock in range. */
    private void comeBack(MainActivity main) throws InterruptedException {
        leave(main);
        // Nothing was started over the main screen, so no result is delivered.
        back(main, null);
        connect(main);
    }

    /** Android stops an activity that the user leaves for another screen. */
    private void leave(Activity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause and then stop, in Android's order when another screen covers this one.
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        idle();
    }

    /** Android brings an activity back when the screen it started (if any) finishes, with that screen's result. */
    private void back(Activity activity, Activity finished) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Restart, start, result, resume: Android delivers onActivityResult before onResume, so
        // the result is seen when the screen resumes.
        host.callActivityOnRestart(activity);
        host.callActivityOnStart(activity);
        if (finished != null) {
            shadowOf(activity).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), null);
        }
        host.callActivityOnResume(activity);
        idle();
    }

    /** Lets the lock answer the app, and time pass, until the condition holds. */
    private void serveUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, or 30 seconds of looper time; the short real sleep lets replies from
        // background threads arrive.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            nearby.forEach(LockDevice::serve);
            later(300);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private LockObj lockObj() {
        // Every test here has its lock of interest first in the app's list.
        return app.getLockObjs().get(0);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
