/*
 * Main screen activity that hosts four tabs (device list, photos, alarms, user center) in a
 * fragment tab host and reacts to alarm, location-change and logout events. onCreate first loads
 * the account's devices into a monitor registered under "TAG_DEV_MONITOR". If an account exists,
 * it then creates the message handler, injects views, opens the alarm DAO, registers receivers,
 * starts a repeating version check and builds the tabs. Receivers and background threads hand UI
 * work back through `handler.post` or the static MainHandler, which maps codes 0–3 to dialogs or a
 * return to login. The alarm badge is recomputed off the UI thread from today's alarms, filtered
 * against the device monitor.
 */
package com.pelrelio.activity.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.login.LoginActivity;
import com.pelrelio.activity.login.V2SpalshActivity;
import com.pelrelio.activity.more.ActivityAbout;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.AppConstants;
import com.pelrelio.base.LoginStateListener;
import com.pelrelio.base.PushRegistrar;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmNewAlarm;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.LanDeviceController;
import com.pelrelio.monitor.LanDeviceMonitor;
import com.pelrelio.monitor.MonitorBase;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.netconfig.NetConfigApi;
import com.pelrelio.netconfig.NetConfigManager;
import com.pelrelio.service.XmInitMsgService;
import com.pelrelio.service.XmMgrServerConnectService;
import com.pelrelio.widget.count.AlarmCountIv;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.tabfragment.PwFragmentTabHost;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.settings.VersionPrefs;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.SoundPlayer;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.timer.DelayedTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 */
@ContentView(R.layout.activity_v2_main)
public class V2MainActivity extends MgrConnectFocusActivity implements MainCallback, INewAlarmDao.OnDataDeletedListener,
        PermissionCallback {

    /**
     * Created in onCreate only after the account check passes; relocateCountry and checkAppVersion
     * post to it, so they depend on onCreate having reached that point.
     */
    private MainHandler mainHandler;

    /**
     * Static, so it holds the dialog most recently built by any instance; showPositionDialog
     * replaces it on every call.
     */
    private static InfoDialog positionDialog = null;
    /**
     * Built on the first call-push and reused afterwards; later calls only reset its title and OK
     * action.
     */
    private InfoDialog deviceDialog;
    /**
     * Replaced by each showDialog call and set back to null when the user confirms a notice or
     * picks "not remind again".
     */
    private InfoDialog messageDialog;
    /**
     * Repeating version check set by startUpgradeCheck and cancelled in onDestroy.
     */
    private DelayedTask upgradeChecker;

    private AlarmBroadcastReceiver xmAlarmReceiver;
    private NewAlarmReceiver newAlarmReceiver;
    private LocationChangeReceiver locationReceiver;
    /**
     * Start and end of today from TimeUtils.getTodayRange, read once in onCreate; stays null if
     * parsing fails, and refreshAlarmCount then leaves the badge untouched.
     */
    private long[] alarmTimeRange;
    private INewAlarmDao alarmDao;
    /**
     * Set by TabChangeListener once the alarm tab is selected and its fragment implements
     * AlarmTabCallback; null before that, so every use is guarded.
     */
    private AlarmTabCallback alarmTab;
    /**
     * Badge view taken from the alarm tab's indicator in createTabView(2); null until initTabs
     * runs, which refreshAlarmCount checks.
     */
    private AlarmCountIv alarmCountIcon;
    /**
     * Captured in initTabs and read by TabChangeListener to reach the alarm tab's view.
     */
    private TabWidget tabWidget;

    /**
     * Filled by ViewUtils.inject in onCreate; receivers and handlePushIntent test it for null
     * because they can run before injection.
     */
    @ViewInject(android.R.id.tabhost)
    private PwFragmentTabHost tabHost;

    private boolean upgradeStarted = false;

    /**
     * Tags are decimal strings so TabChangeListener can turn a tag back into its index with
     * Integer.decode, e.g. "2" gives 2, the alarm tab; the icon and title arrays use the same
     * index.
     */
    private final String[] tabTags = {"0", "1", "2", "3"};
    /**
     * Both selected and unselected tabs show the "off" icon; updateTabIcons marks the selection
     * with a colour filter instead.
     */
    private final int[] tabIconsOff = {R.drawable.mycamera_off, R.drawable.ablum_off,
            R.drawable.alarm_off, R.drawable.setting_off};
    private final int[] tabIconsOn = {R.drawable.mycamera_on, R.drawable.ablum_on,
            R.drawable.alarm_on, R.drawable.setting_on};
    private final int[] tabTitles = {R.string.my_camera, R.string.ablum,
            R.string.alarm, R.string.setting};

    /**
     * On ParseException the previous value is kept, which is null on the first call.
     */
    private void loadTimeRange() {
        try {
            alarmTimeRange = TimeUtils.getTodayRange();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs alarmDao to be set first, since the last step registers this activity as its delete
     * listener; onCreate assigns it before calling here.
     */
    private void registerReceivers() {
        locationReceiver = new LocationChangeReceiver();
        newAlarmReceiver = new NewAlarmReceiver();
        xmAlarmReceiver = new AlarmBroadcastReceiver();

        IntentFilter locationIntentFilter = new IntentFilter("LOCATION_CHANGE_ACTION");
        registerReceiver(locationReceiver, locationIntentFilter);

        IntentFilter notificationIntentFilter = new IntentFilter("com.xm.NewAlarmAction");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the new-alarm receiver is registered as not exported; on
            // older versions senders must hold the app's internal broadcast permission instead.
            registerReceiver(newAlarmReceiver, notificationIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(newAlarmReceiver, notificationIntentFilter, AppConstants.INTERNAL_BROADCAST_PERMISSION, null);
        }

        IntentFilter filter = new IntentFilter("com.xm.XmAlarmAction");
        registerReceiver(xmAlarmReceiver, filter);

        // Registers for logout events and for alarm-row deletions so the badge can be recounted
        // when alarms are removed.
        xmSystem.xmGetSysEventDistributor().registerOnLogoutedListener(logoutListener);
        alarmDao.registerOnDataDeleteListener(this);
    }

    /**
     * Each field is set only in registerReceivers, so the null checks cover the case where
     * onCreate returned before registering; try/catch keeps one failed unregister from stopping
     * the rest.
     */
    private void unregisterReceivers() {
        if (newAlarmReceiver != null) {
            try {
                unregisterReceiver(newAlarmReceiver);
            } catch (Exception e) {
            }
        }
        if (locationReceiver != null) {
            try {
                unregisterReceiver(locationReceiver);
            } catch (Exception e) {
            }
        }
        if (xmAlarmReceiver != null) {
            unregisterReceiver(xmAlarmReceiver);
            try {
                unregisterReceiver(xmAlarmReceiver);
            } catch (Exception e) {
            }
        }
        try {
            xmSystem.xmGetSysEventDistributor().unregisterOnLogoutedListener(logoutListener);
        } catch (Exception e) {
        }

        if (alarmDao != null) {
            alarmDao.unregisterOnDataDeleteListener(this);
        }
    }

    /**
     * Counts today's alarms for the current user on a new thread so the DAO query stays off the UI
     * thread, then posts the badge update back. It returns without touching the badge if the
     * badge, account, time range or device monitor is missing.
     */
    private void refreshAlarmCount() {
        // 开启新线程执行耗时操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null == alarmCountIcon) return;
                XmAccount xmAccount = xmSystem.xmGetCurAccount();
                if (xmAccount == null || alarmTimeRange == null || alarmTimeRange.length < 2)
                    return;

                // Both bounds of today's range are narrowed to int for the DAO query.
                final List<DbXmNewAlarm> alarms = alarmDao.queryAllByTime(xmAccount.getmUserId(), (int) alarmTimeRange[0], (int) alarmTimeRange[1]);
                if (alarms != null) {
                    DeviceMonitor deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
                    if (deviceMonitor == null) {
                        return;
                    }
                    // Drops alarms whose camera the monitor doesn't know or whose owner type is 1.
                    // The index only advances when an item is kept. For [A keep, B drop, C keep]:
                    // i=0 keeps A, i=1 removes B and size becomes 2, then i=1 checks C and keeps
                    // it, giving a count of 2.
                    for (int i = 0, size = alarms.size(); i < size; ) {
                        CameraItem camera = deviceMonitor.getDeviceByCameraId(alarms.get(i).getCameraId());
                        if (camera == null || camera.getDevice().getmOwnerType() == 1) {
                            alarms.remove(i);
                            size--;
                            continue;
                        }
                        i++;
                    }
                }
                // A null or empty result hides the badge instead of showing "0".
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (alarms == null || alarms.size() == 0) {
                            alarmCountIcon.setVisibility(View.INVISIBLE);
                        } else {
                            alarmCountIcon.setVisibility(View.VISIBLE);
                            alarmCountIcon.setText("" + alarms.size());
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Re-locates the account to the country stored under "keyCountryPolitical", or an empty string
     * if none is stored. On success, message 3 sends the user to LoginActivity and finishes this
     * screen. If xmReLocateCountry returns false, no callback will come, so loading is hidden at
     * once.
     */
    private void relocateCountry() {
        showLoadingWithoutCancel();
        String country = getPrefString("keyCountryPolitical", "");
        if (!xmSystem.xmReLocateCountry(country, new OnXmListener<String>() {
            @Override
            public void onSuc(String status) {
                hideLoading();
                mainHandler.sendEmptyMessage(3);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                handleError(errInfo.errId, errInfo.errCode);
                hideLoading();
            }
        })) {
            hideLoading();
        }
    }

    private void handlePushIntent() {
        // The "xgpush" value in the "INTENT_KEY_PUSH" prefs marks a pending alarm push. It is
        // cleared after switching to the alarm tab so the next onPostResume does not switch again.
        if (getSharedPreferences("INTENT_KEY_PUSH", 0).getString("xgpush", "").equals("xgpush")
                && tabHost != null) {
            tabHost.setCurrentTab(2);
            updateTabIcons(2);
            getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", null).commit();
            if (alarmTab != null) alarmTab.refreshList(false);

        }
    }

    private void handleCallPush() {
        // A "call" marker opens the call dialog for the camera id the application holds. This runs
        // only after the device list is loaded (see loadDevices), because showCallDialog needs the
        // device monitor.
        if (getSharedPreferences("INTENT_KEY_PUSH", 0).getString("xgpush", "").equals("call")) {
            getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", null).commit();
            showCallDialog(application.getCallCameraId());
        }
    }

    /**
     * Reached from the OK button of both upgrade dialogs; the extra tells ActivityAbout it was
     * opened from here.
     */
    private void openAboutPage() {

        Intent aboutmore = new Intent(this, ActivityAbout.class);
        aboutmore.putExtra("Upgrade_FROM_MAIN", 1);
        startActivity(aboutmore);
        applyEnterAnim();

    }

    private void playAlarmSound() {
        // Plays the beep only while the app is in the foreground and "sound_play_switch" is on; a
        // missing setting counts as on.
        if (!AppFlags.isAppInBackground(getUiContext()) && sharedPreferences.getBoolean("sound_play_switch", true)) {
            SoundPlayer.play(R.raw.alarmbeep, 500, null);
        }
    }

    /**
     * Blanks the stored password of the account matching the saved username; nothing changes if no
     * such account is found.
     */
    private void clearSavedPassword(SharedPreferences sp) {
        IAccountDao accountDao = DaoProvider.getAccountDao(this);
        DbXmAccount xmAccount = accountDao.queryByName(sp.getString(AppConstants.PREFS_STR_USERNAME, null));
        if (null != xmAccount) {
            xmAccount.setPassword("");
            accountDao.updateAccount(xmAccount);
        }
    }


    private void restoreState(Bundle savedInstanceState) {
    }

    /**
     * 连接设备然后打开播放页
     */
    private void connectAndPlay(final CameraItem cameraItem) {
        // Owner type 3 devices need a management connection (mode 2, to the camera's IP and TCP
        // port) before playback. Other devices open the player directly. A failed connection shows
        // a toast and stays on this screen.
        if (cameraItem.getDevice().getmOwnerType() == 3) {
            XmDevice device = cameraItem.getDevice();
            XmMgrBaseConnect mgrConnect = new XmMgrBaseConnect(2,
                    device.getmIpcIp(), device.getmIpcTcpPort(), device.getmCameraId());
            showLoadingWithoutCancel();
            xmSystem.xmSetMgrConnect(mgrConnect, new OnXmSimpleListener() {
                @Override
                public void onSuc() {
                    hideLoading();
                    openPlayer(cameraItem);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    hideLoading();
                    ToastUtils.showShort(V2MainActivity.this, R.string.communication_failed);
                }
            });
        } else {
            openPlayer(cameraItem);
        }
    }

    /**
     * Maps the flag to MainHandler codes: 0 shows the titled upgrade dialog, 1 the generic upgrade
     * tip. The tip ignores dialogInfo, so null is acceptable there.
     */
    private void sendDialogMessage(boolean show_web, DialogInfo dialogInfo) {
        int what = show_web ? 0 : 1;
        Message msg = mainHandler.obtainMessage(what);
        msg.obj = dialogInfo;
        mainHandler.sendMessage(msg);
    }

    private void openPlayer(CameraItem cameraItem) {

        // Only the camera id is passed, under the "ID" extra.
        Intent intent = new Intent(this, V2DevicePlayActivity.class);

        Bundle bundle = new Bundle();

        bundle.putInt("ID", cameraItem.getDevice().getmCameraId());

        intent.putExtras(bundle);

        startActivity(intent);
        applyEnterAnim();
    }

    /**
     * 检测软件版本更新
     */
    private void checkAppVersion(final boolean show_web) {
        // With show_web true it fetches the app log and raises an upgrade dialog: code 0 when the
        // callback's openUrl is true, otherwise code 1, and failure also gives code 1. With false
        // it fetches the announcement instead.
        if (show_web) {
            noticeManager.getAppLog(new NetConfigApi.AnnouncementCallback() {
                @Override
                public void onResult(boolean openUrl, String title, String content) {
                    DialogInfo msg = new DialogInfo();
                    msg.title = title;
                    msg.content = content;
                    sendDialogMessage(openUrl, msg);

                }

                @Override
                public void onFailure() {
                    sendDialogMessage(false, null);
                }

            });
        } else {
            noticeManager.getAnnouncement(new NetConfigApi.AnnouncementCallback() {
                @Override
                public void onResult(boolean openUrl, String title, String content) {
                    // An announcement is shown only once. Its content is compared with the copy
                    // stored under "APP_NOTICE_CONTENT" and saved before display, so an unchanged
                    // text on the next tick shows nothing.
                    if (openUrl) {
                        //  find stored announcement;
                        String storedNotice = getPrefString("APP_NOTICE_CONTENT", "");
                        if (!storedNotice.equals(content)) {
                            putString2("APP_NOTICE_CONTENT", content);
                            DialogInfo msg = new DialogInfo();
                            msg.title = title;
                            msg.content = content;
                            Message message = mainHandler.obtainMessage(2);
                            message.obj = msg;
                            mainHandler.sendMessage(message);
                        }
                    }

                }

                @Override
                public void onFailure() {

                }

            });
        }
    }

    private void deleteDemoFiles() {
        // One-time cleanup guarded by the "deletedemoshakeptz" flag. The flag is set only when the
        // capture folder exists and the loop finishes, so a missing folder or an exception (caught
        // below) leaves it unset and the check runs again on the next launch.
        if (!VersionPrefs.getBoolean("deletedemoshakeptz")) {//先判断是否删除了demo文件
            String myPath = CacheDirUtil.getRootPath() + File.separator + "SIGHTLIGHT/Capture/";
            try {
                File file = new File(myPath);
                if (file.exists()) {
                    File[] files1 = file.listFiles();
                    for (int i = 0; i < files1.length; i++) {//需要删除这三个子文件重
                        // In each subdirectory of the capture folder, only these three fixed image
                        // paths are removed; anything else is left.
                        if (files1[i].isDirectory()) {
                            File ff = new File(files1[i].getPath() + "/533725/533725.jpg");
                            if (ff.exists()) {
                                ff.delete();
                            }
                            File ff1 = new File(files1[i].getPath() + "/535391/535391.jpg");
                            if (ff1.exists()) {
                                ff1.delete();
                            }
                            File ff2 = new File(files1[i].getPath() + "/535394/535394.jpg");
                            if (ff2.exists()) {
                                ff2.delete();
                            }
                        }
                    }
                    VersionPrefs.putBoolean("deletedemoshakeptz", true);//已经删除了demo文件
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * upgradeStarted lets the checker start at most once per activity instance. The 5 * 60
     * interval is passed to DelayedTask.start in that class's units.
     */
    private void startUpgradeCheck() {
        upgradeChecker = new UpgradeChecker(this);
        if (!upgradeStarted) {
            upgradeStarted = true;
            upgradeChecker.start(5 * 60, false);
        }
    }

    /**
     * Resets every tab to its off icon, then tints the selected index with the primary colour and
     * all others grey. It needs the tabs already added; an index outside 0–3 leaves every tab
     * grey.
     */
    private void updateTabIcons(int position) {
        TabWidget tabWidget = this.tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View view = tabHost.getTabWidget().getChildAt(i);
            ImageView img = (ImageView) view.findViewById(R.id.tab_item_img);
            TextView name = (TextView) view.findViewById(R.id.tab_item_name);
            img.setImageResource(tabIconsOff[i]);
            if (i == position) {
                img.setColorFilter(getResources().getColor(R.color.color_other_icon_primary));
                name.setTextColor(getResources().getColor(R.color.color_other_icon_primary));
            } else {
                img.setColorFilter(getResources().getColor(R.color.color_primary_grey));
                name.setTextColor(getResources().getColor(R.color.color_primary_grey));
            }
        }
    }


    /**
     * Builds one tab indicator. For the alarm tab it also captures the badge view and starts a
     * first badge count.
     */
    private View createTabView(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.v2_main_tab_item, null);
        ImageView tab_item_img = (ImageView) view.findViewById(R.id.tab_item_img);
        TextView tab_item_name = (TextView) view.findViewById(R.id.tab_item_name);
        if (position == 2) {
            alarmCountIcon = (AlarmCountIv) view.findViewById(R.id.tab_item_count);
            refreshAlarmCount();
        }
        tab_item_img.setImageResource(tabIconsOff[position]);
        tab_item_name.setText(tabTitles[position]);
        return view;
    }


    /**
     * 判断是否已经登录
     */
    private boolean isLoggedIn() {
        // Uses the presence of a current SDK account as the login test.
        XmAccount xmAccount = xmSystem.xmGetCurAccount();
        return null != xmAccount;
    }

    private void gotoSplash() {
        // Opens the splash screen and closes this one.
        openActivityWithEnterAnim(V2SpalshActivity.class);
        finish();
    }

    private void showCallDialog(int callCameraId) {
        // Does nothing if the device monitor isn't registered yet or doesn't know the camera id.
        DeviceMonitor deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (deviceMonitor == null) return;

        final CameraItem cameraItem = deviceMonitor.getDeviceByCameraId(callCameraId);
        if (cameraItem == null) return;

        // The dialog cannot be cancelled, so the user leaves it through its OK button. When
        // reused, only the title and OK action are updated; the content text set on first creation
        // stays.
        if (null == deviceDialog) {
            deviceDialog = new InfoDialog(this);
            deviceDialog.setCancelable(false);
            deviceDialog.setTitle(String.format(getString(R.string.device_name), cameraItem.getDevice().getmName()));
            deviceDialog.setContentText(R.string.call_request);

            deviceDialog.setOkButton(R.string.record_goto_look, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    connectAndPlay(cameraItem);
                }
            });

        } else {
            deviceDialog.setTitle(String.format(getString(R.string.device_name), cameraItem.getDevice().getmName()));
            deviceDialog.setOkButton(R.string.record_goto_look, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    connectAndPlay(cameraItem);
                }
            });

        }
        deviceDialog.show();
    }

    /**
     * Needs tabHost injected and a non-null current account. Tabs are added in the same order as
     * tabTags and the icon and title arrays, so a tab's index, tag and resources match.
     */
    private void initTabs() {
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabWidget = tabHost.getTabWidget();

        tabHost.addTab(tabHost.newTabSpec(tabTags[0]).setIndicator(createTabView(0)), V2DeviceListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(tabTags[1]).setIndicator(createTabView(1)), V2PhotoFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(tabTags[2]).setIndicator(createTabView(2)), V2AlarmFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(tabTags[3]).setIndicator(createTabView(3)), V2UserCenterFragment.class, null);

        tabHost.setOnTabChangedListener(new TabChangeListener());

        // updateTabIcons is called directly so tab 0 is highlighted even if the change listener
        // does not fire for the initial tab.
        tabHost.setCurrentTab(0);
        updateTabIcons(0);

        // Local accounts have no alarm tab; its indicator is hidden, but the fragment is still
        // registered.
        if (xmSystem.xmGetCurAccount().isLocal()) {
            tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
        }
    }

    /**
     * Registers the device monitor under "TAG_DEV_MONITOR": a LanDeviceMonitor for local accounts,
     * or a DeviceMonitor2 built from the fetched list otherwise. With no account it goes to the
     * splash screen. A failed fetch only hides loading, leaving no monitor, so the badge count and
     * call dialog skip their work.
     */
    private void loadDevices() {
        showLoadingWithoutCancel();
        XmAccount account = xmSystem.xmGetCurAccount();
        if (null == account) {
            hideLoading();
            gotoSplash();
        } else if (account.isLocal()) {
            hideLoading();
            MonitorFactory.registerMonitor("TAG_DEV_MONITOR", new LanDeviceMonitor(getUiContext()));
        } else {
            // 获取设备列表
            xmSystem.xmGetDeviceList(new OnXmListener<List<XmDevice>>() {

                @Override
                public void onErr(XmErrInfo errInfo) {
                    hideLoading();
                }

                @Override
                public void onSuc(List<XmDevice> devs) {
                    hideLoading();
                    List<CameraItem> deviceList = DeviceMonitor2.toCameraItems(getUiContext(), devs);
                    MonitorFactory.registerMonitor("TAG_DEV_MONITOR", new DeviceMonitor2(deviceList, getUiContext()));
                    AppLog.log("-----xmGetDeviceList onSuc build ");
                    // Posted after the monitor is registered, so a pending call push can find its
                    // camera.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleCallPush();
                        }
                    });

                }

            });
        }
    }

    @Override
    public void onReady() {

    }

    /**
     * Called through MainHandler on the UI thread. DIALOG_SHOWWEB_NO ignores msg (null is passed).
     * "Not remind again" stores UPGRADE_APP = true, which UpgradeChecker reads to hold back later
     * prompts.
     */
    public void showDialog(DialogType type, DialogInfo msg) {
        switch (type) {
            case DIALOG_SHOWWEB_YES:
                messageDialog = new InfoDialog(this);
                messageDialog.setContentText(msg.content).setTitleText(msg.title)
                        .setOkButton(getResources().getString(R.string.goto_upgrade), new InfoDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                openAboutPage();
                            }
                        }).setCancelButton(getResources().getString(R.string.not_remind_again), new InfoDialog.CancelListener() {

                    @Override
                    public void onCancel() {
                        messageDialog = null;
                        putBoolean("UPGRADE_APP", true);
                    }
                });
                messageDialog.show();
                break;

            case DIALOG_SHOWWEB_NO:
                messageDialog = new InfoDialog(this);
                messageDialog.setContentText(R.string.upgrade_tip).
                        setOkButton(getResources().getString(R.string.goto_upgrade), new InfoDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                openAboutPage();
                            }
                        }).setCancelButton(getResources().getString(R.string.not_remind_again), new InfoDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        messageDialog = null;
                        putBoolean("UPGRADE_APP", true);
                    }
                });
                messageDialog.show();
                break;

            case DIALOG_SHOWMSG:
                messageDialog = new InfoDialog(this);
                messageDialog.setContentText(msg.content)
                        .setTitleText(msg.title)
                        .setOkButton(getResources().getString(R.string.app_msg_ok), new InfoDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                messageDialog = null;
                            }
                        }).hideCancelButton();
                messageDialog.show();
                break;
        }
    }

    /**
     * Created in onCreate for the login country; "CN" is used when none is set.
     */
    private NetConfigApi noticeManager;

    @Override
    public void onPermissionResult(boolean authorized, int requestCode) {
    }

    /**
     * The dialog cannot be cancelled. OK re-locates the country and, if a "keyServerCodeDev" value
     * is stored and XmInitMsgService.initialized is set, clears that value.
     */
    public void showPositionDialog() {
        positionDialog = new InfoDialog(this);
        this.positionDialog.setCancelable(false);
        positionDialog.setTitleText(R.string.dialog_title).setContentText(R.string.position_change_remind_add)
                .setOkButton(R.string.login_again, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        relocateCountry();
                        if (!TextUtils.isEmpty(getPrefString("keyServerCodeDev", ""))) {
                            if (XmInitMsgService.initialized)
                                putString2("keyServerCodeDev", "");
                        }
                    }
                });
        positionDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Device loading starts before super.onCreate. With a saved "DevList", it reloads only if
        // the monitor is gone, e.g. after the process was recreated; otherwise the registered
        // monitor is reused.
        if (savedInstanceState != null) {
            if ((ArrayList<CameraItem>) savedInstanceState.getSerializable("DevList") != null) {
                DeviceMonitor deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
                if (deviceMonitor == null) {
                    loadDevices();
                }


            } else {
                loadDevices();
            }
        } else {
            loadDevices();
        }

        super.onCreate(savedInstanceState);

        // Without a current account the activity finishes and none of the setup below runs, so
        // fields such as mainHandler and alarmDao stay null.
        if (null == xmSystem.xmGetCurAccount()) {
            finish();
        } else {
            String countryCode = xmSystem.xmGetUserLoginCountry();
            if (TextUtils.isEmpty(countryCode)) countryCode = "CN";
            noticeManager = NetConfigManager.getInstance(this, countryCode);


            if (!isLoggedIn()) {
                Logger2.info("MainLifeIp", "---onCreate gotoSplashActivity----");
                gotoSplash();
            } else {
                if (savedInstanceState != null) {
                    restoreState(savedInstanceState);
                }

                // Requests storage permission with request code 109; onPermissionResult takes no
                // action on the outcome.
                if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
                    requestPermission(this, PermissionHelper.PermissionType.Storage, 109);
                }

                // Order matters: views must be injected before initTabs, and alarmDao must exist
                // before registerReceivers and before the badge count started by initTabs.
                mainHandler = new MainHandler(this);
                ViewUtils.inject(this);

                alarmDao = DaoProvider.getNewAlarmDao(this);

                loadTimeRange();
                registerReceivers();
                startUpgradeCheck();
                initTabs();

                handlePushIntent();
                SoundPlayer.preload(getUiContext(), R.raw.alarmbeep);//预加载


               /*删除demo的图片*/
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteDemoFiles();
                    }
                }).start();

            }
        }
    }

    /**
     * Cancels the version checker, removes every listener, stops XmMgrServerConnectService and
     * stops the alarm beep.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (upgradeChecker != null) {
            upgradeChecker.cancel();
        }
        unregisterReceivers();
        stopService(new Intent(this, XmMgrServerConnectService.class));
        AppLog.log("MainActivity destroy destoryMonitor");
        SoundPlayer.stop(R.raw.alarmbeep, null);
    }


    /**
     * On logout, both monitors are destroyed at once on the callback thread. On the UI thread it
     * then turns off auto-login, blanks the saved password and opens LoginActivity with the logout
     * flag before finishing.
     */
    private XmSysEvent.OnLogoutedListener logoutListener = new XmSysEvent.OnLogoutedListener() {
        @Override
        public void onLogouted(String account, String resean) {
            MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
            MonitorFactory.destroyMonitor("TAG_Media_MONITOR");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger2.info("ActivityLife", "--------relocate---onLogouted---------");
                    SharedPreferences sp = V2MainActivity.this.getSharedPreferences(
                            "SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
                    sp.edit().putBoolean(AppConstants.PREFS_BOOL_AUTOLOGIN, false).commit();

                    clearSavedPassword(sp);


                    Intent loginintent = new Intent();
                    loginintent.setClass(V2MainActivity.this, LoginActivity.class);
                    loginintent.putExtra(AppConstants.PREFS_BOOL_ISLOGOUT, true);
                    startActivity(loginintent);
                    finish();
                    applyExitAnim();
                }
            });
        }
    };

    /**
     * Set by the first BACK press and reset by exitTimer after 2500. A second press while it is
     * set logs out and exits. For example, presses at 0 ms and 1800 ms exit, while presses at 0 ms
     * and 3000 ms only show the warning again.
     */
    private boolean exitPending = false;
    DelayedTask exitTimer = new DelayedTask(false) {
        @Override
        public void onTick() {
            exitPending = false;
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitPending) {
                // Login-state and push listeners are disabled before logout so the logout does not
                // trigger their normal handling.
                LoginStateListener.setEnabled(false);
                PushRegistrar.setEnabled(false);
                xmSystem.xmLogout();
                application.exitApp();
            } else {
                ToastUtils.showShort(V2MainActivity.this, getResources().getString(R.string.exit_warn));
                exitPending = true;
                // Cancelling first restarts the window from this press rather than an earlier one.
                exitTimer.cancel();
                exitTimer.start(2500, false);
            }
        }
        return true;
    }

    @Override
    public void onNewAlarmDbDeleted(int xmUserId) {
        refreshAlarmCount();
    }


    @Override
    protected void onPause() {
        super.onPause();
        MonitorBase baseMonitor = MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (baseMonitor instanceof LanDeviceController) {
            ((LanDeviceController) baseMonitor).stopLanSearch();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger2.debug("AAAAAEEEEE", "======onPostResume=====");
        tabHost.refreshTabs();
        handlePushIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.debug("AAAAAEEEEE", "=====onResume=====");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        DeviceMonitor deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (deviceMonitor != null) {
            outState.putSerializable("DevList", (ArrayList<CameraItem>) deviceMonitor.getDevices());
        }

        super.onSaveInstanceState(outState);
    }

    @SuppressLint("HandlerLeak")
    private static class MainHandler extends WeakHandler<V2MainActivity> {


        MainHandler(V2MainActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(V2MainActivity activity, Message msg) {
            switch (msg.what) {
                case 0:
                    activity.showDialog(DialogType.DIALOG_SHOWWEB_YES, (DialogInfo) msg.obj);
                    break;
                case 1:
                    activity.showDialog(DialogType.DIALOG_SHOWWEB_NO, null);
                    break;
                case 2:
                    activity.showDialog(DialogType.DIALOG_SHOWMSG, (DialogInfo) msg.obj);
                    break;

                case 3:
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.applyExitAnim();
                    activity.finish();
                    break;

                default:
                    break;
            }
        }
    }

    private class LocationChangeReceiver extends BroadcastReceiver {
        /**
         * Shows the re-login dialog for a location change; the filter admits only this action, so
         * the check always passes for registered broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("LOCATION_CHANGE_ACTION")) {//位置改变
                showPositionDialog();
            }
        }
    }

    private class AlarmBroadcastReceiver extends BroadcastReceiver {
        /**
         * Clears the pending push marker and switches to the alarm tab on the UI thread, then
         * recounts the badge.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.xm.XmAlarmAction")) {
                if (null != tabHost) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", null).commit();
                            tabHost.setCurrentTab(2);
                            updateTabIcons(2);
                            refreshAlarmCount();
                        }
                    });
                }
            }
        }
    }

    private class NewAlarmReceiver extends BroadcastReceiver {
        /**
         * For a non-null alarm payload the badge is always recounted. The beep and the alarm list
         * refresh happen only when the device monitor knows the alarm's camera.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.xm.NewAlarmAction")) {
                DbXmAlarm notification = (DbXmAlarm) intent.getSerializableExtra("ActionData");
                if (null != notification) {
                    refreshAlarmCount();

                    DeviceMonitor deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
                    if (deviceMonitor == null) {
                        return;
                    }

                    CameraItem camera = deviceMonitor.getDeviceByCameraId(notification.getCameraId());
                    if (camera == null) {
                        return;
                    }

                    // play alarm sound
                    playAlarmSound();
                    // refresh list
                    if (alarmTab != null) alarmTab.refreshList(true);
                }
            }
        }
    }

    /**
     * Selects which dialog showDialog builds; each value matches a MainHandler code.
     */
    public enum DialogType {
        DIALOG_SHOWWEB_YES,
        DIALOG_SHOWWEB_NO,
        DIALOG_SHOWMSG
    }

    /**
     * Title and content passed from network callbacks to the handler in Message.obj.
     */
    private class DialogInfo {
        String title;
        String content;
    }

    /**
     * Repeating task (DelayedTask(true)) that holds the activity weakly so it can outlive it. Each
     * tick asks the SDK for the latest version and ends in an upgrade prompt, a stored version, or
     * an announcement check.
     */
    public class UpgradeChecker extends DelayedTask {

        protected WeakReference<V2MainActivity> activityRef;

        UpgradeChecker(V2MainActivity activity) {
            super(true);
            this.activityRef = new WeakReference<V2MainActivity>(activity);
        }

        @Override
        public void onTick() {
            if (activityRef.get() != null) {
                activityRef.get().xmSystem.xmGetAppVersion(new OnXmListener<XmAppVersion>() {

                    @Override
                    public void onSuc(XmAppVersion info) {
                        handleVersion(info);
                    }

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        if (activityRef.get() == null) return;
                    }

                    // If the server version is newer than the installed one and the user has not
                    // opted out, it prompts. If they opted out, the first newer version is only
                    // stored, and later ones prompt only when isVersionNewer(stored, server)
                    // returns true. A server version that is not newer than the installed one
                    // falls through to the announcement check.
                    public void handleVersion(XmAppVersion appVersion) {
                        if (activityRef.get() != null) {
                            String savedVersion = activityRef.get().getPrefString("VERSION_APP", null);
                            if (AppFlags.isNewerThanCurrent(activityRef.get(), appVersion.getVersion())) {
                                if (activityRef.get().getPrefBoolean("UPGRADE_APP", false)) {
                                    if (StringUtil.isEmpty(savedVersion)) {
                                        activityRef.get().putString2("VERSION_APP", appVersion.getVersion());
                                    } else {
                                        if (AppFlags.isVersionNewer(activityRef.get(), savedVersion, appVersion.getVersion())) {
                                            // new version detected
                                            //  save new version
                                            activityRef.get().putString2("VERSION_APP", appVersion.getVersion());

                                            activityRef.get().checkAppVersion(true);
                                        }
                                        activityRef.get().putString2("VERSION_APP", appVersion.getVersion());
                                    }
                                } else {
                                    activityRef.get().checkAppVersion(true);
                                }
                            } else {
                                activityRef.get().checkAppVersion(false);
                            }

                        }

                    }
                });
            }
        }
    }

    private class TabChangeListener implements TabHost.OnTabChangeListener {

        @Override
        public void onTabChanged(final String tabTag) {
            // Tags are "0" to "3", so decoding gives the tab index directly.
            final int tabIndex = Integer.decode(tabTag);
            updateTabIcons(tabIndex);
            if (tabIndex == 2) {
                // Re-tapping the alarm tab while it is current does nothing; a tap from another
                // tab switches to it and repaints the icons.
                tabWidget.getChildTabViewAt(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabHost.getCurrentTab() != tabIndex) {
                            tabHost.setCurrentTab(tabIndex);
                            updateTabIcons(tabIndex);
                        }
                    }
                });
                // Captures the alarm fragment so badge and push handlers can refresh its list;
                // this happens only after the tab has been shown.
                Fragment tabFragment = tabHost.findFragmentByTag(tabTags[2]);
                if (null != tabFragment && tabFragment instanceof AlarmTabCallback) {
                    alarmTab = (AlarmTabCallback) tabFragment;
                }
            }
        }
    }
}
