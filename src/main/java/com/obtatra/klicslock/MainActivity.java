/*
 * Shows the signed-in user's locks as swipeable pages and talks to the selected lock over
 * Bluetooth Low Energy, with server calls going through NetInterface. onCreate either sends a user
 * with no stored account to the login screen, or loads the cached lock list, checks permissions,
 * builds one page per lock and starts a background update check that then posts the server
 * lock-list request. Bluetooth and network results all come back as messages to mHandler. The
 * handler updates the page whose views carry the index held in SysApp's Locking value. SysApp's
 * lock list, the JSON copy in mLockJSONs and the saved "Locks" string are kept in the same order,
 * so one index serves all three.
 */
package com.obtatra.klicslock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.obtatra.klicslock.addlock.ScanAddActivity;
import com.obtatra.klicslock.bluetooth.BleDateUtils;
import com.obtatra.klicslock.bluetooth.DataProcessUtil;
import com.obtatra.klicslock.data.LockObj;
import com.obtatra.klicslock.mylock.RecordActivity;
import com.obtatra.klicslock.mylock.ShareLocksActivity;
import com.obtatra.klicslock.mylock.SlocksActivity;
import com.obtatra.klicslock.network.NetInterface;
import com.obtatra.klicslock.newactivity.NewLoginAvtivity;
import com.obtatra.klicslock.utils.AppUpgradeService;
import com.obtatra.klicslock.utils.ComUtils;
import com.obtatra.klicslock.utils.DemoPushService;
import com.obtatra.klicslock.utils.Encrypt;
import com.obtatra.klicslock.utils.ExitApplication;
import com.obtatra.klicslock.utils.JsonGet;
import com.obtatra.klicslock.utils.PermissionsChecker;
import com.obtatra.klicslock.utils.ShowError;
import com.obtatra.klicslock.utils.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainActivity extends Activity {
    private String TAG = "MainActivity";
    //声明
    private static final int PERMISSION_REQUEST_CODE = 0; // 系统权限管理页面的参数
    /**
     * Request code for the enable-Bluetooth prompt raised by Op_Ble. onActivityResult tells it
     * apart from CSREQUEST_ENABLE_BT, the prompt raised from onResume after the activity comes
     * back from the background.
     */
    private static final int REQUEST_ENABLE_BT = 2;// 请求开启蓝牙参数 开启蓝牙
    private static final int CSREQUEST_ENABLE_BT = 3;// 请求开启蓝牙参数 开启蓝牙
    /**
     * Set to true on every entry to permissions() and in the permission callback, so the check in
     * permissions() always passes.
     */
    private boolean isRequireCheck; //判断权限没有通过是都可以去设置
    private PermissionsChecker mPermissionsChecker; // 权限检测器
    //模块
    private ViewPager viewpager;
    private ImageView share_key;
    private NetInterface mNetObj;
    private PagerAdapter mPagerAdapter;
    /**
     * Cleared and replaced with a new list each time a different page is selected.
     */
    private ArrayList<String> mBleAddress = new ArrayList<>();//蓝牙对象

    //Java
    private LayoutInflater mInflater;
    private List<ImageView> mImages;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Shared helper that turns byte arrays into hex strings and builds the command packets sent to
     * the lock.
     */
    private DataProcessUtil mDataProcessUtil = DataProcessUtil.getInstance();

    //数组
    private final String[] PERMISSIONS1 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The set chosen once at least one lock exists. It is PERMISSIONS1's storage and location
     * permissions plus the two Bluetooth ones.
     */
    private final String[] PERMISSIONS2 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    /**
     * Always refers to PERMISSIONS1 or PERMISSIONS2 itself, assigned in permissions(). Arrays do
     * not override equals, so the PERMISSIONS.equals(PERMISSIONS2) checks elsewhere are identity
     * checks that mean the lock list was non-empty when permissions() last ran.
     */
    private String[] PERMISSIONS;
    /**
     * One inflated page per lock, rebuilt by show_Lock. Entry i matches the i-th lock in SysApp's
     * list and the numeric suffix on the tags of that page's views.
     */
    private List<View> Lock_Views;

    //容器
    private LinearLayout mLinearLayout;
    /**
     * Catalogue side panel, created anew on each catalogue click; several other button cases
     * dismiss it and restore the window alpha.
     */
    private PopupWindow popupWindow;
    private PopupWindow menuPop;//下拉菜单

    //变量
    private boolean mConnected = false;
    /**
     * Follows the last state drawn by Show_lock_state. False (red button) lets click_lock send the
     * open command; true makes the click do nothing while connected.
     */
    private boolean blelock = false;
    private int width = 0;
    private int height = 0;
    /**
     * Index of the page selected before the current one. onPageSelected reads the lock at this
     * index before moving it to the new position.
     */
    private int previous = 0;
    private int connect_int = 0;
    private String mDeviceAddress;

    /**
     * Set by every onResume, cleared by onActivityResult for request codes other than
     * CSREQUEST_ENABLE_BT. onStart re-runs permissions() only while it is true.
     */
    private boolean isResume = false;// 再次获取焦点
    private boolean isStop = false; //从后台切换回来的标签

    /**
     * Set on connect (message 5). When the next status packet (message 10) reports state 01 and
     * the current lock's if_open flag is on, one open command is sent and the flag is cleared, so
     * a fresh connection opens such a lock without a button press.
     */
    private boolean yibukaisuo = false;
    /**
     * Hex form of the four safety-code bytes from the latest status packet. click_lock needs it
     * non-empty, along with a known facility_id, before it builds an open command.
     */
    private String lockSafe_str = "";
    private String Key = "";
    private String lock_num;

    private Class userPushService = DemoPushService.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registering here lets ExitApplication close this activity together with the others when
        // the user exits by double back press.
        ExitApplication.getInstance().addActivity(this);
        // The request codes passed to mNetObj.Common, such as 211 and 235, are the same codes
        // mHandler switches on to handle the replies.
        mNetObj = new NetInterface(mHandler);//网络连接对象

        //测量屏幕信息
        WindowManager wm = getWindowManager();
        height = wm.getDefaultDisplay().getHeight();
        width = wm.getDefaultDisplay().getWidth();
        // The stored height excludes the status bar.
        height = height - ComUtils.getStatusBarHeight(this);
        viewpager = (ViewPager) findViewById(R.id.main_viewpager);//轮播

        mLinearLayout = (LinearLayout) findViewById(R.id.spot_view);

        //多语言设置
        SysApp.getMe().getUserInfo().language_str = SysApp.getMe().getConfig().getData("language");
        Configuration config = getResources().getConfiguration();//获取相关资源
        DisplayMetrics dm = getResources().getDisplayMetrics();//获取屏幕相关信息
        // A stored language code takes priority. Only "zh", "it" and "fr" get their own locale;
        // any other stored code, for example "de", falls back to English.
        if (!SysApp.getMe().getUserInfo().language_str.equals("")) {
            if (SysApp.getMe().getUserInfo().language_str.equals("zh")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (SysApp.getMe().getUserInfo().language_str.equals("it")) {
                config.locale = Locale.ITALIAN;
            } else if (SysApp.getMe().getUserInfo().language_str.equals("fr")) {
                config.locale = Locale.FRANCE;
            } else {
                config.locale = Locale.ENGLISH;
            }
        } else {
            // With no stored code, the device language decides and is saved as is. A device set to
            // "de" therefore shows English but stores "de", and mAdd_lock later sends language 0
            // for it.
            String deviceLanguage = Locale.getDefault().getLanguage();
            if (deviceLanguage.equals("zh")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (deviceLanguage.equals("it")) {
                config.locale = Locale.ITALIAN;
            } else if (deviceLanguage.equals("fr")) {
                config.locale = Locale.FRANCE;
            } else {
                config.locale = Locale.ENGLISH;
            }
            SysApp.getMe().getUserInfo().language_str = deviceLanguage;
            SysApp.getMe().getConfig().saveData("language", SysApp.getMe().getUserInfo().language_str);
        }
        // Applies the chosen locale to this activity's resources, so strings read from here on
        // come from the matching language.
        getResources().updateConfiguration(config, dm);

        SysApp.getMe().getUserInfo().user_id = SysApp.getMe().getConfig().getData("user_id");

        // A stored user_id and a stored email are both required. If either is empty, the login
        // screen replaces this activity and none of the setup below runs: no receivers are
        // registered, no adapter is set, and no server request is made.
        if (SysApp.getMe().getUserInfo().user_id.equals("") || SysApp.getMe().getConfig().getData("email").equals("")) {

            //缓存中没有账号信息
            Intent mStarti = new Intent(MainActivity.this, NewLoginAvtivity.class);
            startActivity(mStarti);
            finish();
        } else {
            // Must run before permissions() and show_Lock, because both read the lock list that
            // Load_local_data fills from the saved "Locks" string.
            Load_local_data(); //读取本地数据
            permissions();//判断权限是否开启 开启就连接蓝牙锁
            //去注册一个广播
            registerBroadcast();
            //个推
            PushManager.getInstance().initialize(this, userPushService);
            show_Lock();
            mPagerAdapter = new PagerAdapter() {

                @Override
                public int getCount() {
                    // show_Lock always adds at least one view, a placeholder when there are no
                    // locks, so the pager never sees a count of zero.
                    return Lock_Views.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, final int position) {

                    /**
                     * 显示的是lock_Views这个集合当中对应position位置的view对象.
                     */
                    if (Lock_Views.get(position % Lock_Views.size()) != null) {
                        container.addView(Lock_Views.get(position % Lock_Views.size()));
                    }

                    return Lock_Views.get(position % Lock_Views.size());
                }

                @Override
                public int getItemPosition(Object object) {

                    // Returning POSITION_NONE makes each notifyDataSetChanged drop every page and
                    // call instantiateItem again. This is what lets the views rebuilt by show_Lock
                    // replace the old ones, which the old indices still point at.
                    return POSITION_NONE;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {

                    // The page is found through the "Lockview" + index tag that show_Lock sets on
                    // each root view, not through the object argument.
                    container.removeView(container.findViewWithTag("Lockview" + position));
                }

            };

            viewpager.setAdapter(mPagerAdapter);

            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {//轮播切换事件
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Switching pages moves the Bluetooth link from the old lock to the new one.
                    // The old link is dropped, the shared flags are reset so no auto-open or open
                    // command carries over, and Locking moves to the new index before the connect.
                    // Status messages from the new lock then reach its own page's tagged views.
                    if (SysApp.getMe().getLockObjs().size() > 0) {
                        try {
                            //清除连接状态
                            yibukaisuo = false;
                            lock_num = SysApp.getMe().getLockObjs().get(previous).lock_num;
                            try {
                                SysApp.getMe().GetBLEHandle().disconnect();
                            } catch (Exception e) {
                            }
                            // previous must be updated here so the next page change reads the lock
                            // that is selected now.
                            previous = position;
                            SysApp.getMe().getUserInfo().Locking = position;

                            mConnected = false;
                            blelock = false;
                            mBleAddress.clear();
                            mBleAddress = new ArrayList<>();
                            mDeviceAddress = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_mac;
                            lock_num = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_num;
                            try {
                                SysApp.getMe().GetBLEHandle().disconnect();
                            } catch (Exception e) {
                            }
                            // Any exception in this block, from the list lookup or from the BLE
                            // handle, is swallowed. The page still changes but no connection is
                            // attempted.
                            SysApp.getMe().GetBLEHandle().Bleconnect(mDeviceAddress);
                        } catch (Exception e) {

                        }
                    }
                    // Indicator dots exist only with two or more locks (see show_Lock), so the
                    // same guard applies here.
                    if (SysApp.getMe().getLockObjs().size() > 1) {
                        for (ImageView img : mImages) {
                            img.setImageResource(R.drawable.unselected);
                        }
                        // 表示当前的page
                        mImages.get(position % Lock_Views.size()).setImageResource(R.drawable.selected);

                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                    // The link to the current lock drops as soon as a swipe begins.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) { //滑动的时候
                        try {
                            SysApp.getMe().GetBLEHandle().disconnect();
                        } catch (Exception e) {

                        }

                    }
                    // When the swipe settles, the BLE handle is reopened with mHandler so the
                    // connect started by onPageSelected reports back to this activity.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        //滑动停止的时候
                        SysApp.getMe().OpenBLEHandle(mHandler, true);

                    }

                }
            });

            viewpager.setCurrentItem(0);
            // 检查当前手机是否支持ble 蓝牙,如果不支持则提示
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Only a toast is shown; setup continues on devices without BLE.
                Toast.makeText(this, R.string.str_undetected_ble, Toast.LENGTH_SHORT).show();
            }

            IntentFilter intentFilter = new IntentFilter();

            // Other screens send this action after a lock is added, removed or edited;
            // MyBroadcastReciver rebuilds the pages in response.
            intentFilter.addAction("com.obtatra.klicslock.update_lock");

            lockReceiver = new MyBroadcastReciver();
            MainActivity.this.registerReceiver(lockReceiver, intentFilter);

            //检查版本更新
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // Runs on a worker thread. mAdd_lock is posted to mHandler only after
                    // checkUpdate returns, so the lock-list request starts after the update check
                    // and runs on the main thread.
                    UpdateManager updatemanager = new UpdateManager(mHandler, getApplicationContext());

                    updatemanager.checkUpdate();

                    mHandler.post(mAdd_lock);
                }
            }).start();
        }

    }

    private MyBroadcastReciver lockReceiver;

    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Locking, previous and the page go back to 0 before the rebuild because the lock list
            // may have shrunk, and the new tags start again from index 0.
            if (intent.getAction().equals("com.obtatra.klicslock.update_lock")) {
                //添加新锁 移除锁 修改锁

                SysApp.getMe().getUserInfo().Locking = 0; //重置一下
                previous = 0;

                // show_Lock rebuilds the pages from SysApp's lock list as it is now. permissions()
                // then picks the permission set for the new lock count and, when allowed, runs
                // Op_Ble.
                show_Lock();

                permissions();

                mPagerAdapter.notifyDataSetChanged();
                viewpager.setCurrentItem(0);
            }
        }

    }

    /**
     * Every Bluetooth and network result arrives here on the main thread, keyed by msg.what. The
     * lock-specific cases find their views with findViewWithTag using the current Locking index,
     * so they only ever change the selected lock's page.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 5: { //连接成功
                    // If no view carries this tag, findViewWithTag returns null. With no locks the
                    // placeholder page has no main_lock_connect tag at all.
                    TextView main_lock_connect = (TextView) viewpager.findViewWithTag("main_lock_connect" + SysApp.getMe().getUserInfo().Locking);
                    main_lock_connect.setText(R.string.connect_string);
                    yibukaisuo = true;
                    // connect_int records which index the link was made for.
                    lock_num = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_num;
                    connect_int = SysApp.getMe().getUserInfo().Locking;
                    mConnected = true;
                    Show_lock_state(false);
                    break;
                }

                case 6:

                    // Connection lost. The try also covers the empty placeholder page, where the
                    // tag lookups return null and the catch just ends the case.
                    try {
                        TextView main_lock_connect = (TextView) viewpager.findViewWithTag("main_lock_connect" + SysApp.getMe().getUserInfo().Locking);
                        main_lock_connect.setText(R.string.no_connect_string);
                        yibukaisuo = false;
                        lock_num = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_num;

                        Button click_lock = (Button) viewpager.findViewWithTag("click_lock" + SysApp.getMe().getUserInfo().Locking);

                        click_lock.setBackgroundResource(R.drawable.layout_main_btn);
                        // blelock is set before Show_lock_state(true), which sets it again, so a
                        // disconnected page always ends with the button in its default style and
                        // blocked.
                        blelock = true;
                        mConnected = false;
                        Show_lock_state(true);
                    } catch (Exception e) {
                        break;
                    }
                    break;
                case 8:   //切换显示锁的窗口

                    // The payload carries a "sort" index. The same index as the selected lock
                    // means reconnect to it. A different index moves the pager, whose
                    // onPageSelected then does the connecting.
                    JSONObject recRoot = (JSONObject) msg.obj;

                    int sort = 0;
                    try {
                        // A payload without "sort" leaves the index at 0, which selects the first
                        // lock.
                        sort = recRoot.getInt("sort");
                    } catch (Exception e1) {

                    }
                    if (SysApp.getMe().getUserInfo().Locking == sort) {
                        mDeviceAddress = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_mac;
                        lock_num = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_num;
                        try {
                            SysApp.getMe().GetBLEHandle().disconnect();
                        } catch (Exception e) {

                        }
                        SysApp.getMe().GetBLEHandle().Bleconnect(mDeviceAddress);

                    } else {

                        // setCurrentItem fires onPageSelected when the page actually changes, and
                        // that listener disconnects the old lock and connects the new one.
                        viewpager.setCurrentItem(sort);
                        mPagerAdapter.notifyDataSetChanged();

                        if (SysApp.getMe().getLockObjs().size() > 1) {
                            for (ImageView img : mImages) {
                                img.setImageResource(R.drawable.unselected);
                            }
                            // 表示当前的page
                            mImages.get(sort).setImageResource(R.drawable.selected);
                        }
                    }

                    break;
                case 10:

                    if (msg.obj != null) {
                        // Status packet layout as read here: bytes 0 to 7 are the lock id, 8 to 11
                        // the safety code, 12 the lock state and 13 the battery level. For
                        // example, a byte 12 of 0x01 gives state "01" and a byte 13 of 80 gives
                        // the text "80%".
                        byte[] lock_data = (byte[]) msg.obj;
                        byte[] b_lock_state = {lock_data[12]};
                        byte[] lockId = new byte[8];

                        byte[] lockSafe = new byte[4];

                        for (int i = 0; i < 8; i++) {
                            lockId[i] = lock_data[i];
                        }

                        for (int j = 0; j < 4; j++) {
                            lockSafe[j] = lock_data[j + 8];
                        }

                        String lockState = mDataProcessUtil.bytes2HexString(b_lock_state);
                        String lockPower = lock_data[13] + "";
                        String lockId_str = mDataProcessUtil.bytes2HexString(lockId);
                        lockSafe_str = mDataProcessUtil.bytes2HexString(lockSafe);
                        try {

                            TextView main_lock_energy_num = (TextView) viewpager.findViewWithTag("main_lock_energy_num" + SysApp.getMe().getUserInfo().Locking);
                            main_lock_energy_num.setText(lockPower + "%");

                            // The lock id is kept as hex both in memory and in the JSON copy, then
                            // the whole list is saved. click_lock later turns facility_id back
                            // into bytes.
                            SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).facility_id = lockId_str;

                            ProgressBar progress_horizontal = (ProgressBar) viewpager.findViewWithTag("progress_horizontal" + SysApp.getMe().getUserInfo().Locking);

                            progress_horizontal.setSecondaryProgress(lock_data[13]);
                            SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(SysApp.getMe().getUserInfo().Locking).put("facility_id", lockId_str);
                            SysApp.getMe().getConfig().saveData("Locks", SysApp.getMe().getUserInfo().mLockJSONs.toString());
                        } catch (Exception e) {

                        }

                        // A lock with jihuo 0 is first sent command 0x35 built from its id, safety
                        // code and a fixed order string. The reply arrives as message 35, which
                        // posts Submit_activate, and the server's answer (235) sets jihuo to 1.
                        if (SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).jihuo == 0) {

                            byte[] pack_data = mDataProcessUtil.makeorder(lockId, lockSafe, "0810151308107781");

                            byte[] value = mDataProcessUtil.makePacket((byte) 0x35, pack_data);

                            SysApp.getMe().GetBLEHandle().blesend(value);

                            //收到激活返回后，更新状态，并提交服务器端
                        } else {

                            // State "01" draws the red button and unblocks click_lock. Any other
                            // state draws the default button and blocks it.
                            if (lockState.equals("01")) {

                                Show_lock_state(false);

                                if (yibukaisuo) { //代表是打开锁的

                                    if ((SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).if_open)) {
                                        yibukaisuo = false;

                                        // The command for the 0x31 code is built from this
                                        // packet's id and safety code plus the lock's stored key,
                                        // the same as click_lock builds it.
                                        byte[] pack_data = mDataProcessUtil.makeorder(lockId, lockSafe, SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).key);
                                        byte[] value = mDataProcessUtil.makePacket((byte) 0x31, pack_data);
                                        SysApp.getMe().GetBLEHandle().blesend(value);
                                    }
                                }
                            } else {

                                Show_lock_state(true);
                            }
                        }
                    }

                    break;

                case 43:

                    // Reply for command 0x43 (as named by this case) only refreshes battery and
                    // state.
                    byte[] lock_data_close = (byte[]) msg.obj;

                    Update_Data(lock_data_close, false);
                    break;

                case 42://开锁成功、 震动、发声

                    // Successful open: the page is refreshed, the phone vibrates once for 100 ms
                    // after no delay (repeat -1 means play once), the notification sound plays and
                    // an unlock record is posted to the server.
                    byte[] lock_data = (byte[]) msg.obj;

                    Update_Data(lock_data, false);

                    Vibrator vibrator = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);

                    long[] pattern = {0, 100};   // 停止 开启

                    vibrator.vibrate(pattern, -1);

                    startAlarm(MainActivity.this);//提示音，开锁成功

                    mHandler.post(Submit_Record);//提交开锁纪录

                    break;

                case 31:
                    // Replies 31 and 32 refresh the page the same way. Only 31 also posts an
                    // unlock record.
                    byte[] key_data_op = (byte[]) msg.obj;

                    Update_Data(key_data_op, true);

                    mHandler.post(Submit_Record);//提交开锁纪录
                    break;

                case 32:

                    byte[] key_data_close = (byte[]) msg.obj;

                    Update_Data(key_data_close, true);
                    break;

                case 4:

                    Toast.makeText(MainActivity.this, R.string.main_open_fail, Toast.LENGTH_SHORT).show();
                    break;

                case 35:

                    // Activation reply from the lock, which leads to the server activation
                    // request.
                    byte[] key_data = (byte[]) msg.obj;

                    Update_Data(key_data, true);
                    mHandler.post(Submit_activate);//提交激活纪录
                    break;

                case 30001:
                    // 30001 is the code the handler uses to show the update dialog.
                    showNoticeDialog();//检查更新相关
                    break;

                case 211:

                    // Reply to the lock-list request from mAdd_lock. A result of 0 or less is
                    // shown as an error. A positive result compares the server list with the local
                    // one.
                    JSONObject recRoot1 = (JSONObject) msg.obj;
                    try {
                        int result = JsonGet.getInt(recRoot1, "result");

                        if (result <= 0) {
                            ShowError.error(MainActivity.this, result);
                        } else {
                            try {
                                int keynum = 0;

                                JSONArray recData = recRoot1.getJSONArray("infos");

                                //沿用本地锁的排序和开锁模式
                                for (int i = 0; i < recData.length(); i++) {

                                    // Each server lock starts with degree 0 and if_open false. It
                                    // takes the local values from any local lock with the same
                                    // lock_id and jihuo, and each such pair adds one to keynum.
                                    recData.getJSONObject(i).put("degree", 0);
                                    recData.getJSONObject(i).put("if_open", false);

                                    for (int k = 0; k < SysApp.getMe().getLockObjs().size(); k++) {
                                        if ((recData.getJSONObject(i).getInt("lock_id") == SysApp.getMe().getLockObjs().get(k).lock_id) && (recData.getJSONObject(i).getInt("jihuo") == (SysApp.getMe().getLockObjs().get(k).jihuo))) {
                                            recData.getJSONObject(i).put("degree", SysApp.getMe().getLockObjs().get(k).degree);
                                            recData.getJSONObject(i).put("if_open", SysApp.getMe().getLockObjs().get(k).if_open);
                                            keynum++;
                                        }
                                    }
                                }

                                // The pages are rebuilt only when the match count differs from
                                // either list's length. Example: two local locks and three server
                                // locks, two of them matching, give keynum 2 against length 3, so
                                // the list is rebuilt. Exact one-to-one matching leaves everything
                                // as it is.
                                if ((recData.length() != keynum) || (SysApp.getMe().getLockObjs().size() != keynum)) {

                                    // The in-memory locks below follow the same sorted order.
                                    recData = Encrypt.sortJsonArrayByKey(recData, "degree");
                                    SysApp.getMe().getUserInfo().mLockJSONs = recData;
                                    // The saved string keeps the copied degree values, because it
                                    // is written before the loop below sets degree to 0.
                                    SysApp.getMe().getConfig().saveData("Locks", SysApp.getMe().getUserInfo().mLockJSONs.toString());
                                    SysApp.getMe().LockObjempty();

                                    for (int ii = 0; ii < recData.length(); ii++) {

                                        recData.getJSONObject(ii).put("degree", 0);

                                        SysApp.getMe().getLockObjs().add(new LockObj(recData.getJSONObject(ii)));
                                    }
                                    show_Lock();
                                    mPagerAdapter.notifyDataSetChanged();
                                    // mConnected is cleared because the rebuilt pages have no
                                    // connection yet; permissions() below can reopen Bluetooth.
                                    mConnected = false;
                                }

                                permissions();

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }
                        }
                    } catch (Exception e) {
                        // Any non-JSON failure while handling the reply, including a missing or
                        // malformed "result", ends up in this toast.
                        Toast.makeText(MainActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 20095:

                    // Cases 20095 to 20098 only map network failure codes to toasts.
                    Toast.makeText(MainActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                    break;

                case 20096:

                    Toast.makeText(MainActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                    break;

                case 20097:

                    Toast.makeText(MainActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                    break;

                case 20098:

                    Toast.makeText(MainActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                    break;

                case 235:

                    JSONObject recRoot2 = (JSONObject) msg.obj;

                    // Server answer to Submit_activate.
                    int result2 = JsonGet.getInt(recRoot2, "result");

                    if (result2 <= 0)//激活失败
                    {
                        ShowError.error(MainActivity.this, result2);

                    } else {//激活成功马上更新jiihuo
                        // Only the selected lock is marked activated, in memory and in the saved
                        // JSON. This assumes Locking has not changed since the activation was
                        // sent.
                        SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).jihuo = 1;
                        try {
                            SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(SysApp.getMe().getUserInfo().Locking).put("jihuo", 1);
                            SysApp.getMe().getConfig().saveData("Locks", SysApp.getMe().getUserInfo().mLockJSONs.toString());
                        } catch (Exception e) {

                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 请求锁列表
     */

    Runnable mAdd_lock = new Runnable() {

        @Override
        public void run() {
            // The server language code is 1 for "zh", 2 for "it" and 0 for everything else,
            // including "fr".
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            if (SysApp.getMe().getUserInfo().language_str.equals("zh")) {
                datas.put("language", String.valueOf(1));
            } else if (SysApp.getMe().getUserInfo().language_str.equals("it")) {
                datas.put("language", String.valueOf(2));
            } else {
                datas.put("language", String.valueOf(0));
            }
            mNetObj.Common(211, datas);
        }
    };

    /**
     * 提交开锁纪录
     */

    Runnable Submit_Record = new Runnable() {

        @Override
        public void run() {
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            // Locking is read when the runnable runs on the handler, not when it is posted, so the
            // record goes to whatever lock is selected by then.
            datas.put("lock_id", String.valueOf(SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_id));
            datas.put("type", String.valueOf(1));
            mNetObj.Common(251, datas);
        }
    };

    /**
     * 提交激活
     */

    Runnable Submit_activate = new Runnable() {

        @Override
        public void run() {
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("user_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            // Like Submit_Record, this uses the lock selected at run time.
            datas.put("lock_id", String.valueOf(SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_id));

            mNetObj.Common(235, datas);
        }
    };

    /**
     * Plays the default notification sound once. getDefaultUri can return null when no sound is
     * set, and in that case nothing plays.
     */
    private static void startAlarm(Context context) {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); //通知声音

        if (notification != null) {

            Ringtone r = RingtoneManager.getRingtone(context, notification);

            r.play();

        }

    }


    /**
     * Reads the same packet layout as message 10 (bytes 8 to 11 safety code, 12 state, 13 battery)
     * and refreshes the current page. Unlike message 10, it has no try, so a missing tagged view
     * throws here.
     */
    private void Update_Data(byte[] lock_data, boolean if_one) {
        byte[] b_lock_zt = {lock_data[12]};

        byte[] dandAr = new byte[4];//安全码
        for (int j = 0; j < 4; j++) {
            dandAr[j] = lock_data[j + 8];
        }

        String lockPower = lock_data[13] + "";
        lockSafe_str = mDataProcessUtil.bytes2HexString(dandAr);

        TextView main_lock_energy_num = (TextView) viewpager.findViewWithTag("main_lock_energy_num" + SysApp.getMe().getUserInfo().Locking);

        main_lock_energy_num.setText(lockPower + "%");

        ProgressBar progress_horizontal = (ProgressBar) viewpager.findViewWithTag("progress_horizontal" + SysApp.getMe().getUserInfo().Locking);

        progress_horizontal.setSecondaryProgress(lock_data[13]);

        if (mDataProcessUtil.bytes2HexString(b_lock_zt).equals("01")) {

            Show_lock_state(false);
        } else {

            Show_lock_state(true);
        }

    }

    /**
     * Both states use the same lock image; only the button background and blelock differ. Passing
     * true gives the default button and blocks click_lock; passing false gives the red button and
     * allows it.
     */
    private void Show_lock_state(boolean if_open) {
        ImageView main_lock_img = (ImageView) viewpager.findViewWithTag("main_lock_img" + SysApp.getMe().getUserInfo().Locking);

        Button click_lock = (Button) viewpager.findViewWithTag("click_lock" + SysApp.getMe().getUserInfo().Locking);//圆形面板

        if (if_open) {
            main_lock_img.setImageResource(R.drawable.slok1);
            click_lock.setBackgroundResource(R.drawable.layout_main_btn);
            blelock = true;
        } else {
            main_lock_img.setImageResource(R.drawable.slok1);
            click_lock.setBackgroundResource(R.drawable.layout_main_btnred);
            blelock = false;
        }
    }

    /**
     * Watches the phone's Bluetooth adapter turning on and off; stateChangeReceiver handles the
     * changes.
     */
    private void registerBroadcast() {
        IntentFilter connectedFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateChangeReceiver, connectedFilter);
    }

    /**
     * Does nothing without locks. Otherwise it either asks the user to enable Bluetooth (answered
     * in onActivityResult under REQUEST_ENABLE_BT) or opens the BLE handle with mHandler right
     * away. In both cases it records the selected lock's number and MAC address.
     */
    private void Op_Ble() {
        if (SysApp.getMe().getLockObjs().size() > 0) {
            // 获取本地蓝牙适配器，如果手机不支持蓝牙，则该实例应该是null
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            mBluetoothAdapter = bluetoothManager.getAdapter();

            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

                // 如果本地蓝牙没有开启，则开启
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // 我们通过startActivityForResult()方法发起的Intent将会在onActivityResult()回调方法中获取用户的选择
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            } else {
                SysApp.getMe().OpenBLEHandle(mHandler, true);
            }

            lock_num = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_num;

            mDeviceAddress = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_mac;

        }
    }

    // 读取本地信息
    private void Load_local_data() {
        try {

            // isphonate defaults to 1 when nothing is stored. UID and type both fall back to 0 if
            // either fails to parse.
            if (SysApp.getMe().getConfig().getData("isphonate").length() > 0) {

                SysApp.getMe().getUserInfo().isphonate = Integer.parseInt(SysApp.getMe().getConfig().getData("isphonate"));
            } else {
                SysApp.getMe().getUserInfo().isphonate = 1;
            }
            try {
                SysApp.getMe().getUserInfo().UID = Integer.parseInt(SysApp.getMe().getConfig().getData("UID"));

                SysApp.getMe().getUserInfo().type = Integer.parseInt(SysApp.getMe().getConfig().getData("type"));

            } catch (Exception e) {
                SysApp.getMe().getUserInfo().UID = 0;
                SysApp.getMe().getUserInfo().type = 0;
            }


            // If the stored "Locks" string does not parse, the JSONException skips LockObjempty
            // and the rebuild, so the in-memory lists stay as they were.
            SysApp.getMe().getUserInfo().mLockJSONs = new JSONArray(SysApp.getMe().getConfig().getData("Locks"));

            //按degree重新排列锁的位置
            SysApp.getMe().getUserInfo().mLockJSONs = Encrypt.sortJsonArrayByKey(SysApp.getMe().getUserInfo().mLockJSONs, "degree");

            SysApp.getMe().LockObjempty();

            for (int ii = 0; ii < SysApp.getMe().getUserInfo().mLockJSONs.length(); ii++) {

                SysApp.getMe().getLockObjs().add(new LockObj((JSONObject) SysApp.getMe().getUserInfo().mLockJSONs.get(ii)));

            }

        } catch (JSONException e1) {


        }

    }


    /**
     * 显示锁的列表
     */

    private void show_Lock() {

        // Rebuilds every page view and indicator dot from SysApp's lock list. Each view the
        // handler updates later gets a tag of its role name plus the lock index, for example
        // "click_lock2" for the third lock.
        Lock_Views = new ArrayList<View>();
        mInflater = getLayoutInflater();
        mImages = new ArrayList<ImageView>();
        mLinearLayout.removeAllViews();
        // With no locks, one placeholder page shows a no-lock message and hides the mode switch,
        // the share icon and the button. Its root and button still get index-0 tags so the adapter
        // and handler can find them.
        if (SysApp.getMe().getLockObjs().size() == 0) {
            View Lock = mInflater.inflate(R.layout.layout_main_lock, null);
            Lock.setTag("Lockview" + 0);

            TextView lock_name = (TextView) Lock.findViewById(R.id.lock_name);

            lock_name.setText(R.string.main_no_lock);

            LinearLayout if_seconds = (LinearLayout) Lock.findViewById(R.id.if_seconds);
            if_seconds.setVisibility(View.GONE);

            share_key = (ImageView) Lock.findViewById(R.id.share_key);
            share_key.setVisibility(View.GONE);

            ImageView main_lock_img = (ImageView) Lock.findViewById(R.id.main_lock_img);
            main_lock_img.setVisibility(View.VISIBLE);

            Button click_lock = (Button) Lock.findViewById(R.id.click_lock);
            click_lock.setTag("click_lock" + 0);
            click_lock.setVisibility(View.INVISIBLE);
            Lock_Views.add(Lock);
        } else {
            for (int i = 0; i < SysApp.getMe().getLockObjs().size(); i++) {

                View Lock = mInflater.inflate(R.layout.layout_main_lock, null);

                Lock.setTag("Lockview" + i);

                LinearLayout if_seconds = (LinearLayout) Lock.findViewById(R.id.if_seconds); //一二次是否直接开锁

                if_seconds.setTag("if_seconds" + i);

                ImageView if_seconds_img = (ImageView) Lock.findViewById(R.id.if_seconds_img); //开锁模式开关

                if_seconds_img.setTag("if_seconds_img" + i);

                // The mode switch image is only changed to off here, so locks with if_open true
                // keep the image the layout defines.
                if (!SysApp.getMe().getLockObjs().get(i).if_open) {
                    if_seconds_img.setImageResource(R.drawable.off);
                }

                LinearLayout add = (LinearLayout) Lock.findViewById(R.id.add);

                add.setBackgroundResource(R.drawable.layout_btyuanss);

                TextView lock_name = (TextView) Lock.findViewById(R.id.lock_name);//显示锁名称

                ImageView main_lock_img = (ImageView) Lock.findViewById(R.id.main_lock_img1);//显示照片

                main_lock_img.setVisibility(View.VISIBLE);

                main_lock_img.setTag("main_lock_img" + i);

                lock_name.setText(SysApp.getMe().getLockObjs().get(i).lock_name);

                TextView main_lock_connect = (TextView) Lock.findViewById(R.id.main_lock_connect);

                main_lock_connect.setTag("main_lock_connect" + i);

                TextView main_lock_energy_num = (TextView) Lock.findViewById(R.id.main_lock_energy_num);

                main_lock_energy_num.setTag("main_lock_energy_num" + i);

                Button click_lock = (Button) Lock.findViewById(R.id.click_lock);
                click_lock.setTag("click_lock" + i);
                lock_num = SysApp.getMe().getLockObjs().get(i).lock_num;

                click_lock.setBackgroundResource(R.drawable.layout_main_btn);

                ProgressBar progress_horizontal = (ProgressBar) Lock.findViewById(R.id.progress_horizontal);

                progress_horizontal.setTag("progress_horizontal" + i);

                Lock_Views.add(Lock);

                // Dots are added only when there are two or more locks, which is the same guard
                // that onPageSelected and message 8 use.
                if (SysApp.getMe().getLockObjs().size() > 1) {
                    add_dot(i);
                }

            }

        }
        // The first dot starts selected to match the pager's initial item 0.
        if (SysApp.getMe().getLockObjs().size() > 1) {
            mImages.get(0).setImageResource(
                    R.drawable.selected);// 默认选中第一个点
        }
    }


    /**
     * Adds one 15 by 15 pixel indicator dot with a 20-pixel left gap, except for the first dot,
     * which has no gap. Dot i is entry i of mImages.
     */
    private void add_dot(int i) {

        ImageView img = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);

        if (i == 0) {
            layoutParams.setMargins(0, 0, 0, 0);// 第一个点不要间隔
        } else {
            layoutParams.setMargins(20, 0, 0, 0);
        }
        img.setLayoutParams(layoutParams);// 每个点的宽高都是15个像素
        img.setImageResource(R.drawable.unselected);// 设置默认的图片

        mImages.add(img);

        mLinearLayout.addView(img);

    }

    /**
     * Handles clicks for the screen's views by id. Several ids open the catalogue panel, the add
     * menu and other screens; the rest act on the currently selected lock.
     */
    public void ButtonClick(View v) {
        switch (v.getId()) {
            case R.id.catalogue_layou: //目录

                View contentView = LayoutInflater.from(this).inflate(
                        R.layout.layout_main_catalog, null);

                ImageView if_news = (ImageView) contentView.findViewById(R.id.if_news);
                TextView logo_name = (TextView) contentView.findViewById(R.id.logo_name);

                String logo_type;
                switch (SysApp.getMe().getUserInfo().type) {
                    case 1:
                        logo_type = SysApp.getMe().getConfig().getData("email");
                        break;
                    case 2:
                        logo_type = SysApp.getMe().getConfig().getData("email");
                        break;
                    case 3:
                        logo_type = SysApp.getMe().getConfig().getData("email");
                        break;
                    case 4:
                        logo_type = SysApp.getMe().getConfig().getData("email");
                        break;
                    case 5:
                        logo_type = SysApp.getMe().getConfig().getData("email");
                        break;
                    case 6:
                        logo_type = SysApp.getMe().getConfig().getData("phone");
                        break;
                    case 8:
                        logo_type = SysApp.getMe().getConfig().getData("email");
                        break;
                    default:
                        logo_type = getString(R.string.account_name);
                        break;
                }
                // Masks an email account name: the first and last word characters before "@" stay
                // and the middle becomes four stars, so a local part "abcde" turns into "a****e".
                // Values without "@", such as a phone number, are left unchanged.
                logo_type = logo_type.replaceAll("(\\w?)(\\w+)(\\w)(@\\w+\\.[a-z]+(\\.[a-z]+)?)", "$1" + "****" + "$3$4");

                logo_name.setText(logo_type);

                if (SysApp.getMe().getUserInfo().if_new_message) {

                    if_news.setVisibility(View.VISIBLE);
                }
                // The unread marker is cleared as soon as the panel is built, whether or not it
                // was shown.
                SysApp.getMe().getUserInfo().if_new_message =false;
                // Integer division runs first. For a width of 1080 pixels: 1080 / 95 = 11, and 11
                // * 85 = 935 pixels, a little under the full width.
                popupWindow = new PopupWindow(contentView, width / 95 * 85,
                        ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setAnimationStyle(R.style.AnimationFade);
                popupWindow.setTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.lucency));

                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow.dismiss();
                        backgroundAlpha(1f);
                    }
                });

                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
                // Dims this window while the panel is open; the dismiss listener and the closing
                // cases set it back to 1.
                backgroundAlpha(0.8f);
                break;
            case R.id.add_layou://添加，大号
                // 加载popupWindow的布局文件
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.layout_main_add, null);

                LinearLayout ble_add_lock = (LinearLayout) view.findViewById(R.id.ble_add_lock);

                ble_add_lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuPop.dismiss();
                        Intent intent_go_BleAdd = new Intent(MainActivity.this, ScanAddActivity.class);
                        intent_go_BleAdd.putExtra("data", "ble");
                        startActivityForResult(intent_go_BleAdd, 1);
                    }
                });

                LinearLayout share_current_lock = (LinearLayout) view.findViewById(R.id.share_current_lock);

                share_current_lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuPop.dismiss();

                        if (SysApp.getMe().getLockObjs().size() != 0) {
                            // Only locks with type 0 can be shared; any other type shows the
                            // no-permission toast.
                            if (SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).type == 0) { //超级用户才可以分享钥匙
                                Intent intent_sharelock = new Intent(MainActivity.this, ShareLocksActivity.class);
                                intent_sharelock.putExtra("position", SysApp.getMe().getUserInfo().Locking);
                                startActivityForResult(intent_sharelock, 1);
                            } else { //普通用户没有权限


                                Toast.makeText(MainActivity.this, R.string.error_2527_str, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });

                int popW = (int) this.getResources().getDimension(R.dimen.one_hundred_fortydp);
                // 指定菜单的宽和高
                menuPop = new PopupWindow(view, popW, ViewGroup.LayoutParams.WRAP_CONTENT, false);

                ColorDrawable dw = new ColorDrawable(0xff333333);
                // 设置弹出窗体的背景
                menuPop.setBackgroundDrawable(dw);
                // 设置就可弹出窗口可点击，默认是false
                menuPop.setOutsideTouchable(true);
                // A background drawable together with outside touch lets a tap outside the menu
                // dismiss it.
                menuPop.update();

                // 菜单里的内容是否可以获得焦点，如果为true
                menuPop.setFocusable(true);
                // popupwindow显示的座标
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                int nX = 0;
                // The menu is anchored at the top right, just below the clicked view. For a view
                // whose top is at y 60 and whose height is 120, the menu appears at y 180, 0
                // pixels from the right edge.
                int nY = location[1] + v.getHeight() + nX;

                menuPop.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, nX, nY);
                break;
            case R.id.main_view_return:
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    backgroundAlpha(1f);
                }
                break;
            case R.id.go_BleAdd: //添加锁 蓝牙配网   公共按钮
                Intent intent_go_BleAdd = new Intent(this, ScanAddActivity.class);
                intent_go_BleAdd.putExtra("data", "ble");
                startActivityForResult(intent_go_BleAdd, 1);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    backgroundAlpha(1f);
                }
                break;
            case R.id.go_main_lock://我的所有锁
                Intent intent_lock = new Intent(this, SlocksActivity.class);
                startActivityForResult(intent_lock, 1);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    backgroundAlpha(1f);
                }
                break;
            case R.id.go_record://开锁纪录
                Intent intent_record = new Intent(this, RecordActivity.class);
                startActivityForResult(intent_record, 1);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    backgroundAlpha(1f);
                }
                break;
            case R.id.go_main_news://消息
                Intent intent_news = new Intent(this, NewsActivity.class);
                startActivityForResult(intent_news, 1);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    backgroundAlpha(1f);
                }
                break;
            case R.id.view_setting://设置
                Intent intent_setting = new Intent(this, SettingActivity.class);
                startActivityForResult(intent_setting, 1);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    backgroundAlpha(1f);
                }
                break;
            case R.id.main_log_out://注销
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.str_log_out_hint);
                builder.setMessage(R.string.str_log_out);
                builder.setPositiveButton(R.string.str_affirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Logging out clears the user id, selection, lock list and all stored
                        // config before the login screen replaces this activity. The next onCreate
                        // then finds no account.
                        SysApp.getMe().getUserInfo().UID = 0;
                        SysApp.getMe().getUserInfo().Locking = 0;
                        SysApp.getMe().LockObjempty();
                        SysApp.getMe().getConfig().emptydata();
                        startActivity(new Intent(MainActivity.this, NewLoginAvtivity.class));
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();
                break;
            case R.id.main_lock_img://添加锁
                Intent BleAdd = new Intent(this, ScanAddActivity.class);
                BleAdd.putExtra("data", "ble");
                startActivityForResult(BleAdd, 1);
                break;
            case R.id.share_key:
                if (SysApp.getMe().getLockObjs().size() != 0) {
                    if (SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).type == 0) { //超级用户才可以分享钥匙
                        Intent intent_key_details = new Intent(this, ShareLocksActivity.class);
                        intent_key_details.putExtra("position", SysApp.getMe().getUserInfo().Locking);
                        startActivityForResult(intent_key_details, 1);
                    } else { //普通用户没有权限
                        Toast.makeText(this, R.string.error_2527_str, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.if_seconds: //切换一次开锁、2次开锁的模式
                if (SysApp.getMe().getLockObjs().size() > 0) {
                    ImageView if_seconds_img = (ImageView) viewpager.findViewWithTag("if_seconds_img" + SysApp.getMe().getUserInfo().Locking);
                    // Flips the selected lock's open mode in memory, updates its switch image, and
                    // toggle() saves the same value into the JSON list.
                    if (SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).if_open) {
                        SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).if_open = false;
                        if_seconds_img.setImageResource(R.drawable.off);
                        toggle(false);
                    } else {
                        SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).if_open = true;
                        if_seconds_img.setImageResource(R.drawable.on);
                        toggle(true);
                    }
                }
                break;
            case R.id.click_lock://蓝牙锁
                if (SysApp.getMe().getLockObjs().size() > 0) {
                    // While connected and not blocked, an open command 0x31 is built from the
                    // stored lock id, safety code and key. If either id or code is still unknown,
                    // Get_lockId asks the lock again, and the reply (message 10) fills both in.
                    lock_num = SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).lock_num;

                    if (mConnected) {
                        byte instruct = 0x31;
                        if (!blelock) {
                            if ((lockSafe_str.length() > 0) && (SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).facility_id.length() > 0)) {

                                byte[] lockId = BleDateUtils.hexStr2Bytes(SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).facility_id);
                                byte[] lockSafe = BleDateUtils.hexStr2Bytes(lockSafe_str);

                                byte[] pack_data = mDataProcessUtil.makeorder(lockId, lockSafe, SysApp.getMe().getLockObjs().get(SysApp.getMe().getUserInfo().Locking).key);
                                byte[] value = mDataProcessUtil.makePacket(instruct, pack_data);
                                SysApp.getMe().GetBLEHandle().blesend(value);

                            } else {//重新获取锁id

                                SysApp.getMe().GetBLEHandle().Get_lockId();
                            }
                        }
                    } else {
                        //断开状态就连接
                        if (SysApp.getMe().getLockObjs().size() == 1) {

                            try {
                                SysApp.getMe().GetBLEHandle().disconnect();
                            } catch (Exception e) {

                            }

                            mDeviceAddress = SysApp.getMe().getLockObjs().get(0).lock_mac;
                            SysApp.getMe().GetBLEHandle().Bleconnect(mDeviceAddress);
                        }
                    }
                }
                break;
        }

    }

    /**
     * Saves the open mode into the JSON entry at the current index and saves the whole list. Any
     * failure is ignored, leaving only the in-memory flag changed.
     */
    public void toggle(boolean is_open) {
        try {
            SysApp.getMe().getUserInfo().mLockJSONs.getJSONObject(SysApp.getMe().getUserInfo().Locking).put("if_open", is_open);
            SysApp.getMe().getConfig().saveData("Locks", SysApp.getMe().getUserInfo().mLockJSONs.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Sets the opacity of this activity's window from 0 (transparent) to 1 (opaque). The
     * dim-behind flag stays set after the first call.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;     //0.0-1.0
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // isResume is still false on the first start, so this re-check only runs on later starts,
        // such as coming back from another screen or from the background.
        if (isResume) {
            // 判断开启蓝牙成功以后
            permissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() { //在后台
        super.onStop();

        isStop = true;

        // Leaving the screen drops the lock link, but only when Bluetooth permissions were the
        // last chosen set and a BLE handle exists.
        if (PERMISSIONS.equals(PERMISSIONS2)&&SysApp.getMe().GetBLEHandle()!=null) {
            try {
                SysApp.getMe().GetBLEHandle().disconnect();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // Runs only after an onStop. It asks again to enable Bluetooth (answered under
        // CSREQUEST_ENABLE_BT) or reopens the BLE handle with mHandler.
        if (PERMISSIONS.equals(PERMISSIONS2) && isStop) {// 判断开启蓝牙成功以后
            isStop = false;

            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                // 如果本地蓝牙没有开启，则开启
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // 我们通过startActivityForResult()方法发起的Intent将会在onActivityResult()回调方法中获取用户的选择
                startActivityForResult(enableBtIntent, CSREQUEST_ENABLE_BT);
            } else {
                SysApp.getMe().OpenBLEHandle(mHandler, true);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApp.getMe().getUserInfo().Locking = 0;
        // The receivers are registered only when onCreate found an account.
        if (lockReceiver != null) {
            unregisterReceiver(lockReceiver);
            unregisterReceiver(stateChangeReceiver);
        }

    }

    //判断调用权限方法
    private void permissions() {

        isRequireCheck = true;
        if (isRequireCheck) {


            // No locks selects storage and location permissions only. One or more locks selects
            // PERMISSIONS2, because the loop sets if_ble true on its first pass.
            if (SysApp.getMe().getLockObjs().size() == 0) {
                PERMISSIONS = PERMISSIONS1;
            } else {
                boolean if_ble = false;
                for (int i = 0; SysApp.getMe().getLockObjs().size() > i; i++) {
                    if_ble = true;
                }
                if (if_ble) {
                    PERMISSIONS = PERMISSIONS2;
                }
            }
            // Runtime permissions apply from API 23. Below that they are granted at install, so
            // Op_Ble runs at once when Bluetooth permissions are chosen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //23及以上判断权限
                mPermissionsChecker = new PermissionsChecker(this);
                String[] mPERMISSIONS = mPermissionsChecker.judgePermissions(PERMISSIONS);

                // Whatever judgePermissions returns, when non-empty, is requested. The answer
                // comes to onRequestPermissionsResult, which then runs Op_Ble if all were granted.
                if (mPERMISSIONS.length != 0) {
                    requestPermissions(mPERMISSIONS, PERMISSION_REQUEST_CODE);
                } else {

                    if (PERMISSIONS.equals(PERMISSIONS2)) {
                        Op_Ble();
                    }
                }
            } else {
                //23以下默认打开
                if (PERMISSIONS.equals(PERMISSIONS2)) {
                    Op_Ble();
                }
            }
        } else {
            isRequireCheck = true;
        }
    }

    /**
     * 权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:


                isRequireCheck = true;
                // Op_Ble runs only if every requested permission was granted and the Bluetooth set
                // is in use.
                if (verifyPermissions(grantResults)) {// 判断开启蓝牙成功以后
                    if (PERMISSIONS.equals(PERMISSIONS2)) {
                        Op_Ble();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns true only when at least one result exists and every one is PERMISSION_GRANTED. An
     * empty array, which Android delivers when a request is interrupted, counts as denied.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length >= 1) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both enable prompts are handled the same way. If accepted, the BLE handle is opened if
        // none exists, or else pointed at this activity's mHandler. If refused, a toast asks the
        // user to allow Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                if (SysApp.getMe().GetBLEHandle() == null) {
                    SysApp.getMe().OpenBLEHandle(mHandler, true);
                } else {
                    SysApp.getMe().GetBLEHandle().sethandler(mHandler, true);
                }
                Toast.makeText(this, R.string.ble_open_str,
                        Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {//不同意打开蓝牙

                Toast.makeText(this, R.string.allow_ble_open_str, Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == CSREQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                if (SysApp.getMe().GetBLEHandle() == null) {
                    SysApp.getMe().OpenBLEHandle(mHandler, true);
                } else {
                    SysApp.getMe().GetBLEHandle().sethandler(mHandler, true);
                }

                Toast.makeText(this, R.string.ble_open_str,
                        Toast.LENGTH_SHORT).show();

            } else if (resultCode == RESULT_CANCELED) {//不同意打开蓝牙

                Toast.makeText(this, R.string.allow_ble_open_str,
                        Toast.LENGTH_SHORT).show();
            }


        } else {
            // Every request code except CSREQUEST_ENABLE_BT, including REQUEST_ENABLE_BT and the
            // code 1 used for the other screens, clears isResume here. The following onResume sets
            // it back to true.
            isResume = false;
        }
    }

    private void showNoticeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.soft_update_title);
        builder.setMessage(R.string.soft_update_info);
        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(MainActivity.this, AppUpgradeService.class);
                // The download address comes from the user info; the service receives it as the
                // "downloadUrl" extra.
                intent.putExtra("downloadUrl", SysApp.getMe().getUserInfo().downloadUrl);
                startService(intent);

            }
        });

        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog noticeDialog = builder.create();

        noticeDialog.show();

    }

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // An intent without the state extra gives ERROR, which falls through to the default
            // case and does nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

            // Off and turning off both drop the link. Turning on reopens the handle for this
            // activity's mHandler.
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    try {
                        SysApp.getMe().GetBLEHandle().disconnect();
                    } catch (Exception e) {

                    }

                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:

                    try {
                        SysApp.getMe().GetBLEHandle().disconnect();
                    } catch (Exception e) {

                    }

                    break;

                case BluetoothAdapter.STATE_ON:
                    SysApp.getMe().OpenBLEHandle(mHandler, true);
                    Toast.makeText(MainActivity.this, R.string.ble_open_str,
                            Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Static, so the double-press window is shared by every instance of this activity. The timer
     * thread clears it 2000 ms after the first press.
     */
    private static Boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            MainActivity.this.exitBy2Click();

        }
        // Returns false for every key without calling super.onKeyDown, so Activity's default key
        // handling does not run. The back key only works through exitBy2Click.
        return false;
    }

    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, MainActivity.this.getResources().getString(
                    R.string.quit_app), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            try {
                // Before exiting, any running scan is stopped. A missing BLE handle only triggers
                // the ignored exception, and the exit still happens.
                SysApp.getMe().GetBLEHandle().scanLeDevice(false);
            } catch (Exception e) {

            }
            ExitApplication.getInstance().exit();
        }
    }
}
