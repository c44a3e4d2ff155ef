/*
 * Base activity that the app's screens extend, bundling shared services: a reference-counted
 * loading dialog that can be requested from any thread, an error handler chain, preference
 * helpers, permission result forwarding, title-bar wiring and transition animations. A static list
 * of weak activity records, updated from each lifecycle callback, lets isAnyActivityVisible tell
 * whether some screen is started, resumed or paused. onStop also schedules a delayed check that
 * broadcasts when the app has gone to the background. Each instance registers an alarm receiver in
 * onCreate and unregisters it in onDestroy. When a matching alarm reaches the top activity, a call
 * dialog is shown that can lead through handleAlarm to the play screen.
 */
package com.pelrelio.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.error.CompositeErrorHandler;
import com.pelrelio.base.error.ConnectionErrorHandler;
import com.pelrelio.base.error.DiskSpaceErrorHandler;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.base.error.FeatureUnsupportedErrorHandler;
import com.pelrelio.base.error.PermissionErrorHandler;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.anim.ActivityTransition;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.myutil.permission.permissiongen.PermissionGen;
import com.pelrelio.widget.HighLight.HighLight;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.dialog.KeyDialog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.IBaseComtext;
import com.nordaren.utils.handler.LooperHandler;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity 基类
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, IBaseComtext {
    /**
     * Message codes for ActivityHandler; showLoading and hideLoading use them to hop from a worker
     * thread to the main thread, and onStop uses the first for the background check.
     */
    private static int MSG_CHECK_BACKGROUND = 0;
    private static int MSG_HIDE_LOADING = 1;
    private static int MSG_SHOW_LOADING = 2;
    /**
     * Assigned only in onCreate, so the pref getters and setters below must not run before it.
     */
    protected SharedPreferences sharedPreferences;
    /**
     * Set first thing in onDestroy; handleError, isAlive and showLoading read it to stop UI work
     * on a dying screen.
     */
    protected boolean isDestroyed = false;
    /**
     * Single dialog shared by every nested showLoading call; created lazily and reused across
     * show/hide cycles.
     */
    protected KeyDialog loadingDialog;
    protected PelrelioApplication application;
    protected IXmSystem xmSystem;
    protected Handler handler;
    /**
     * Optional handler from startLooper or resetLooper; its looper is quit on replacement and in
     * onDestroy.
     */
    protected Handler looperHandler = null;
    HighLight highLight;
    /**
     * Registered in onCreate and unregistered in onDestroy, once per instance.
     */
    private AlarmReceiver alarmReceiver;
    /**
     * Remembers the caller of the latest requestPermission so onRequestPermissionsResult can route
     * the result back to it.
     */
    private Object permissionCaller;
    private PermissionHelper permissionHelper;
    // counts nested show/hide calls that share the one loading dialog
    private AtomicInteger loadingCount = new AtomicInteger(0);
    /**
     * Back-key listeners of callers that asked for a cancelable loading dialog, keyed by hashCode,
     * so adding the same listener twice keeps one entry; cancelLoading notifies each entry.
     */
    private SparseArray<KeyDialog.OnBackKeyListener> loadingDialogs = new SparseArray<>();
    private LoadingCancelListener loadingCancelListener = new LoadingCancelListener();
    /**
     * The composite gets a callback at construction that shows a generic unknown-error toast and
     * returns true, reporting the error as handled.
     */
    private CompositeErrorHandler errorHandler = new CompositeErrorHandler(new ErrorCallback() {
        @Override
        public boolean handleError(int type, int arg) {
            ToastUtils.showShort(getUiContext(), R.string.unkown_err);
            return true;
        }
    });
    /**
     * One reusable call dialog; showCallDialog reconfigures it on each alarm instead of creating a
     * new one.
     */
    private InfoDialog callDialog;

    /**
     * Runs before onCreate, so it only builds objects: the weak message handler, the four specific
     * error handlers added to the composite, and the app, device-manager and permission
     * singletons.
     */
    public BaseActivity() {
        handler = new ActivityHandler(this);
        errorHandler.addHandler(new ConnectionErrorHandler(this));
        errorHandler.addHandler(new PermissionErrorHandler(this));
        errorHandler.addHandler(new FeatureUnsupportedErrorHandler(this));
        errorHandler.addHandler(new DiskSpaceErrorHandler(this));
        application = PelrelioApplication.getInstance();
        xmSystem = DeviceManager.getInstance();
        permissionHelper = new PermissionHelper();
    }

    private void registerAlarmReceiver() {
        alarmReceiver = new AlarmReceiver();
        IntentFilter filter = new IntentFilter("com.xm.NewAlarmAction");
        // From API 33 on, a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the receiver is instead guarded by a permission, so only senders
            // holding that permission can deliver the alarm action.
            registerReceiver(alarmReceiver, filter, AppConstants.INTERNAL_BROADCAST_PERMISSION, null);
        }
        filter = new IntentFilter();
        filter.addAction(AppConstants.BROADCAST_ACTION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the same preferences file that getPrefs opens, before any pref helper can be used.
        sharedPreferences = getSharedPreferences("SHAREDPERENCES_NAME",
                Context.MODE_PRIVATE);
        // The record is added before its state is set, because updateRecordState only updates
        // records already in the list.
        activityRecords.add(new ActivityRecord(this));
        updateRecordState(this, ActivityRecord.STATE_CREATED);
        registerAlarmReceiver();
    }

    /**
     * Shared by all instances; each record holds its activity weakly, and the static methods prune
     * entries whose activity has been collected.
     */
    private static List<ActivityRecord> activityRecords = new ArrayList<>();

    /**
     * Walks the list, removing collected entries in place (i-- re-reads the shifted slot), and
     * stops at the first record whose activity is this one. Records after the match are not pruned
     * on that pass.
     */
    private static void updateRecordState(BaseActivity activity, int state) {
        for (int i = 0; i < activityRecords.size(); i++) {
            ActivityRecord record = activityRecords.get(i);
            if (record.activityRef.get() == null) {
                activityRecords.remove(i);
                i--;
            } else {
                if (record.activityRef.get() == activity) {
                    record.state = state;
                    break;
                }
            }
        }
    }

    /**
     * Returns false once destroyed so no toast or dialog targets a dead window. The long codes are
     * narrowed to int, which keeps only the low 32 bits: 0x100000005L becomes 5.
     */
    public boolean handleError(long errCode, long msgType) {
        if (isDestroyed) {
            return false;
        }
        return errorHandler.handleError((int) errCode, (int) msgType);
    }

    /**
     * Adds a caller's callback to the composite; pair it with unregisterErrorCallback, since the
     * composite holds the callback.
     */
    public void registerErrorCallback(ErrorCallback callback) {
        errorHandler.addHandler(callback);
    }

    public void unregisterErrorCallback(ErrorCallback callback) {
        errorHandler.removeHandler(callback);
    }

    @Override
    public boolean isAlive() {
        return !isDestroyed;
    }

    public boolean isActivityDestroyed() {
        return isDestroyed;
    }

    /**
     * Called from the call dialog's OK button. It re-fetches the device from the device monitor by
     * camera id and stops quietly if the monitor or device is absent. The online check reads the
     * item passed in, while the connection and the play screen use the monitor's copy.
     */
    private void handleAlarm(CameraItem item) {
        DeviceMonitor monitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (monitor == null) {
            return;
        }
        CameraItem targetItem = monitor.getDeviceByCameraId(item.getDevice().getmCameraId());
        if (targetItem == null) {
            //device not find
            return;
        }
        AppLog.log("onReceieve call alarm goToPlay:" + targetItem.isOnline() + "===" + targetItem.getDevice().getmCameraId());
        if (item.isOnline()) {
            // For devices with owner type 3, a manager connection to the device's IP and TCP port
            // must succeed before playback opens; other devices go straight to the play screen.
            if (targetItem.getDevice().getmOwnerType() == 3) {
                XmDevice newDevice = targetItem.getDevice();
                XmMgrBaseConnect xmDevConnet = new XmMgrBaseConnect(2, newDevice.getmIpcIp(),
                        newDevice.getmIpcTcpPort(), newDevice.getmCameraId());
                // Non-cancelable loading covers the connection attempt; both the error and the
                // success callbacks hide it, so it cannot stay up after the call completes.
                BaseActivity.this.showLoadingWithoutCancel();
                xmSystem.xmSetMgrConnect(xmDevConnet, new OnXmSimpleListener() {

                    @Override
                    public void onErr(XmErrInfo errCode) {
                        BaseActivity.this.hideLoading();
                        ToastUtils.showShort(BaseActivity.this, R.string.communication_failed);
                    }

                    @Override
                    public void onSuc() {
                        BaseActivity.this.hideLoading();
                        goToPlay(targetItem);
                    }
                });
            } else {
                goToPlay(targetItem);
            }
        } else {
            ToastUtils.showShort(this, R.string.camera_is_not_online);
        }
    }

    /**
     * Builds the dialog on first use and only refreshes it afterwards; setOkButton is called again
     * each time so the button acts on the newest item. With isGotoPlay the button opens playback
     * via handleAlarm; without it the dialog is acknowledge-only with the cancel button hidden and
     * OK just dismisses.
     */
    private void showCallDialog(CameraItem item, boolean isGotoPlay) {
        if (callDialog == null) {
            callDialog = new InfoDialog(BaseActivity.this);
            callDialog.setCancelable(false);
            callDialog.setTitle(String.format(getString(R.string.device_name), item.getDevice().getmName()));
            if (isGotoPlay) {
                callDialog.setContentText(R.string.call_request);
                callDialog.setOkButton(R.string.record_goto_look, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        handleAlarm(item);
                    }
                });
            } else {
                callDialog.setContentText(R.string.call_request_know);
                callDialog.hideCancelButton();
                callDialog.setOkButton(R.string.app_msg_ok, new InfoDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        callDialog.dismiss();
                    }
                });
            }
        } else {
            callDialog.setTitle(String.format(getString(R.string.device_name), item.getDevice().getmName()));
            if (isGotoPlay) {
                callDialog.setContentText(R.string.call_request);
                callDialog.setOkButton(R.string.record_goto_look, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        handleAlarm(item);
                    }
                });
            } else {
                callDialog.setContentText(R.string.call_request_know);
                callDialog.hideCancelButton();
                callDialog.setOkButton(R.string.app_msg_ok, new InfoDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        callDialog.dismiss();
                    }
                });
            }
        }
        callDialog.show();
    }

    /**
     * Runs when the user cancels a cancelable loading dialog, by back key or cancel button. If the
     * dialog is up and listeners are registered, it shows the canceling text and clears the
     * dialog's listeners to block repeat cancels, then calls onBackKey on every registered
     * listener. Exceptions are swallowed.
     */
    private void cancelLoading() {
        AppLog.log("====deviceplayActivity==onLoadCancel== ");
        try {

            if (loadingDialog != null && loadingDialog.isShowing() && loadingDialogs.size() > 0) {

                loadingDialog.setMessage(getUiContext().getString(R.string.canceling));
                loadingDialog.clearListeners();
            }
            for (int i = 0; i < loadingDialogs.size(); i++) {
                int key = loadingDialogs.keyAt(i);
                KeyDialog.OnBackKeyListener keyListener = loadingDialogs.get(key);
                keyListener.onBackKey(loadingDialog);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The play screen receives the device's camera id under the key "ID" and opens with the enter
     * animation.
     */
    private void goToPlay(CameraItem item) {
        Intent in = new Intent(BaseActivity.this, V2DevicePlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ID", item.getDevice().getmCameraId());
        in.putExtras(bundle);
        startActivity(in);
        applyEnterAnim();
    }

    /**
     * Hook for subclasses; every view bound by findAndBindClick reports its id here through
     * onClick.
     */
    protected void onViewClick(int id) {

    }

    public String getPrefString(String key, String def) {
        return sharedPreferences.getString(key, def);
    }

    public boolean getPrefBoolean(String key, boolean def) {
        return sharedPreferences.getBoolean(key, def);
    }

    /**
     * True if any live record is started, resumed or paused; created, stopped, destroyed and
     * never-updated states count as not visible. Collected records are pruned during the scan, as
     * in updateRecordState.
     */
    public static boolean isAnyActivityVisible() {
        boolean retVal = false;
        if (activityRecords.size() == 0) {
            return retVal;
        }
        for (int i = 0; i < activityRecords.size(); i++) {
            ActivityRecord record = activityRecords.get(i);
            if (record.activityRef.get() == null) {
                activityRecords.remove(i);
                i--;
            } else {
                if (record.state == ActivityRecord.STATE_PAUSED || record.state == ActivityRecord.STATE_RESUMED
                        || record.state == ActivityRecord.STATE_STARTED) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    @Override
    public void onClick(View v) {
        onViewClick(v.getId());
    }

    public void openActivity(Class<?> cls) {
        Intent intent = new Intent(BaseActivity.this, cls);
        startActivity(intent);
    }

    /**
     * Listeners are stored statically on PermissionHelper, not on this activity, so callers must
     * unregister them to avoid keeping them beyond their lifetime.
     */
    public void registerPermissionListener(Object object) {
        if (object instanceof PermissionCallback)
            PermissionHelper.addListener((PermissionCallback) object);
    }

    /**
     * Recreates the helper if absent, then records the caller so the system's result callback can
     * be routed to it.
     */
    public void requestPermission(Object caller, PermissionHelper.PermissionType ptype, int CODE) {
        if (permissionHelper == null)
            permissionHelper = new PermissionHelper();
        this.permissionCaller = caller;
        permissionHelper.requestPermission(caller, ptype, CODE);
    }

    public void unregisterPermissionListener(Object object) {
        if (object instanceof PermissionCallback)
            PermissionHelper.removeListener((PermissionCallback) object);
    }

    public void openActivityWithEnterAnim(Class<?> cls) {

        openActivity(cls);
        applyEnterAnim();
    }

    public void openActivityWithExitAnim(Class<?> cls) {
        openActivity(cls);
        applyExitAnim();
    }

    /**
     * Finishing here replaces the default back handling, so every back press closes the screen
     * with the exit animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        applyExitAnim();
    }

    /**
     * Marks the activity destroyed first, then dismisses the loading dialog and quits any worker
     * looper before super.onDestroy. The record is marked destroyed and the alarm receiver is
     * unregistered afterwards. Exceptions from super and unregisterReceiver are printed and
     * ignored.
     */
    @Override
    protected void onDestroy() {
        Logger2.info("ActivityLife", "ondestory " + getClass().getName());
        isDestroyed = true;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Pending callbacks are dropped before the looper quits, and the field is nulled so a
        // later startLooper does not quit it twice.
        if (looperHandler != null) {
            looperHandler.removeCallbacksAndMessages(null);
            looperHandler.getLooper().quit();
            looperHandler = null;
        }
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateRecordState(this, ActivityRecord.STATE_DESTROYED);
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back key-up goes to onBackPressed. Returning true for every key code means no key-up ever
     * reaches the framework's default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return true;
    }

    /**
     * commit writes synchronously on the calling thread and returns only when the write finishes;
     * this holds for putString2 and removePref as well.
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    //保存key-value
    public void putString2(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    //删除key-value
    public void removePref(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    //获取preferences
    public SharedPreferences getPrefs() {
        // Opens the same file as the sharedPreferences field, so both see the same stored values.
        SharedPreferences sharedPreferences = getSharedPreferences("SHAREDPERENCES_NAME",
                Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * 设置全屏模式
     */
    protected void setFullScreen(boolean isFullScreen) {
        // Passing false sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; passing true clears both.
        if (!isFullScreen) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Uses the focused view's window token; with no focused view the keyboard is left as it is.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //点亮屏幕
    protected void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The layout must contain tv_bar_title, or setText throws. The back button is bound through
     * findAndBindClick, so its tap reaches onViewClick and the subclass must handle that id.
     */
    protected void setBarTitle(int resId) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_bar_title);
        tvTitle.setText(resId);
        findAndBindClick(R.id.btn_bar_back);
    }

    protected void setBarTitleText(String text) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_bar_title);
        tvTitle.setText(text);
        findAndBindClick(R.id.btn_bar_back);
    }

    /**
     * Unlike setBarTitle, the back button here calls onBackPressed directly instead of going
     * through onViewClick.
     */
    protected void setBarTitleWithBack(String text) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_bar_title);
        tvTitle.setText(text);
        View backBtn = findViewById(R.id.btn_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void setBarTitleWithBackRes(int textRes) {
        String text = getString(textRes);
        setBarTitleWithBack(text);
    }

    protected void showToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * 发APP退到后台 到  了的系统广播
     */
    protected void sendAppBackgroundBroadcast() {
        Intent intent = new Intent("appbackground");
        sendBroadcast(intent);
    }

    /**
     * Routes the result by the type of the last recorded caller: an Activity or a support
     * Fragment. If requestPermission was never called the caller is null and nothing is forwarded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionCaller instanceof Activity) {
            PermissionGen.onActivityPermissionsResult((Activity) permissionCaller, requestCode, permissions, grantResults);
        }
        if (permissionCaller instanceof Fragment) {
            PermissionGen.onFragmentPermissionsResult((Fragment) permissionCaller, requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog is returned without being shown; the caller decides when to show it.
     */
    public InfoDialog createConfirmDialog(int titleId, int contentId, String okTitle, String cancelTitle, InfoDialog.ConfirmListener confirmLeftListener, InfoDialog.CancelListener cancelRightListener) {
        InfoDialog idialog = new InfoDialog(BaseActivity.this);
        idialog.setContentText(contentId).setTitleText(titleId).setCancelButton(cancelTitle, cancelRightListener).setOkButton(okTitle, confirmLeftListener);
        return idialog;
    }

    /**
     * Returns null when the id is not in the layout; otherwise clicks go to this activity's
     * onClick.
     */
    public View findAndBindClick(int id) {
        View view = findViewById(id);
        if (view == null) {
            return null;
        } else {
            view.setOnClickListener(this);
            return view;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateRecordState(this, ActivityRecord.STATE_STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRecordState(this, ActivityRecord.STATE_RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateRecordState(this, ActivityRecord.STATE_PAUSED);
    }

    /**
     * Removing any pending check first keeps at most one queued. One second after stop,
     * ActivityHandler broadcasts "appbackground" if AppFlags reports the app in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeMessages(MSG_CHECK_BACKGROUND);
        handler.sendEmptyMessageDelayed(MSG_CHECK_BACKGROUND, 1000);
        updateRecordState(this, ActivityRecord.STATE_STOPPED);
    }

    /**
     * Music-stream volume as a fraction of its maximum; for example level 5 of a maximum of 15
     * gives 0.333.
     */
    public float getVolumeRatio() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        return current / max;
    }

    /**
     * Protected so subclasses can supply another context; the fallback error toast and
     * cancelLoading both use it.
     */
    protected Context getUiContext() {
        return this;
    }

    public ErrorCallback getErrorHandler() {
        return errorHandler;
    }

    public void applyEnterAnim() {
        ActivityTransition.enter(this);
    }

    public void applyExitAnim() {
        ActivityTransition.exit(this);
    }

    /**
     * Shows non-cancelable loading only when no dialog is currently visible, so an already visible
     * dialog is not nested or counted again.
     */
    public void showLoadingWithoutCancel() {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            showLoading(R.string.loading, false, 0);
        }
    }

    /**
     * Built and styled on first call, then the same instance is returned.
     */
    public HighLight getHighLight() {
        if (highLight == null) {
            highLight = new HighLight(this);
            highLight.clickOutside(true)
                    .shakeAnimation(true)
                    .showAnimation(true)
                    .borderStyle(HighLight.BorderStyle.FULL_LINE)
                    .borderWidth(0.5f)
                    .borderColor(getResources().getColor(R.color.color_red));
        }
        return highLight;
    }

    /**
     * Registers the caller's back-key listener, then shows cancelable loading; close it with
     * closeLoadingDialog and the same listener so the entry is removed.
     */
    public void showLoadingDialog(KeyDialog.OnBackKeyListener backKeyListener) {
        AppLog.log("====deviceplayActivity==showLoadingDialog== " + backKeyListener.hashCode());
        loadingDialogs.put(backKeyListener.hashCode(), backKeyListener);
        showLoading(R.string.loading, true, R.string.canceling);
    }

    /**
     * Removes the listener by its hashCode and releases one level of the shared loading count.
     */
    public void closeLoadingDialog(KeyDialog.OnBackKeyListener backKeyListener) {
        AppLog.log("====deviceplayActivity==closeLoadingDialog==　" + backKeyListener.hashCode() + " isDestoryed " + isDestroyed);
        loadingDialogs.remove(backKeyListener.hashCode());
        hideLoading();
    }

    /**
     * Reference-counted show: only the first call builds and shows the dialog, and later calls
     * just raise the count. For example show, show, hide leaves the dialog up at count 1, and a
     * second hide dismisses it. The first caller's message and cancel choice apply to the whole
     * nesting.
     */
    public void showLoading(int message, boolean cancelable, int cancelTxt) {

        // Off the main thread, the arguments are packed into a message (cancelable in obj,
        // cancelTxt in arg1, message in arg2) and ActivityHandler replays this call on the main
        // thread in that same order.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            Message msg = handler.obtainMessage(MSG_SHOW_LOADING);
            msg.obj = cancelable;
            msg.arg1 = cancelTxt;
            msg.arg2 = message;
            handler.sendMessage(msg);
            return;
        }
        try {
            if (loadingCount.get() > 0) {
                loadingCount.addAndGet(1);
                return;
            }
            loadingCount.addAndGet(1);

            if (loadingDialog == null) {
                loadingDialog = new KeyDialog(this, R.style.style_load_dialog);
            }
            // Only cancelable requests attach the cancel button; hideLoading clears listeners, so
            // a non-cancelable show after that has no cancel action.
            if (cancelable) {
                loadingDialog.setOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelLoading();
                    }
                });
            }
            loadingDialog.setMessage(message);
            // Outside taps and the default back handling cannot dismiss it; back is routed to the
            // back-key listener set below, which calls cancelLoading.
            loadingDialog.setCancelable(false);
            if (!isDestroyed)
                loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set on every show because hideLoading and cancelLoading clear the dialog's listeners.
        loadingDialog.setOnBackKeyListener(loadingCancelListener);
    }

    /**
     * Lowers the count and dismisses only when the count was 1 or less, clearing the dialog's
     * listeners. Off the main thread it reposts itself through the handler.
     */
    public void hideLoading() {

        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            Message msg = handler.obtainMessage(MSG_HIDE_LOADING);
            handler.sendMessage(msg);
            return;
        }
        try {
            if (loadingCount.get() > 1) {
                loadingCount.decrementAndGet();
            } else {
                loadingCount.decrementAndGet();
                if (loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog.clearListeners();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any existing looper is quit before a new handler replaces it, so only the latest one stays
     * active.
     */
    public void startLooper(LooperHandler.Callback callback) {
        if (looperHandler != null) {
            looperHandler.getLooper().quit();
        }
        looperHandler = LooperHandler.create(this, callback);
    }

    /**
     * Same replacement as startLooper, but the new handler is created without a callback.
     */
    public void resetLooper() {
        if (looperHandler != null) {
            looperHandler.getLooper().quit();
        }
        looperHandler = LooperHandler.create(this);
    }

    /**
     * Static with a weak reference to the activity, so queued messages do not keep a finished
     * activity alive.
     */
    private static class ActivityHandler extends WeakHandler<BaseActivity> {

        private ActivityHandler(BaseActivity context) {
            super(context);
        }

        @Override
        public void handleMessage(BaseActivity ref, Message msg) {
            handleActivityMessage((BaseActivity) ref, msg);
        }

        /**
         * Dispatches by message code: the background check sends the broadcast only if AppFlags
         * still reports the app in the background, and the loading codes rerun show or hide on
         * this handler's thread.
         */
        public void handleActivityMessage(BaseActivity ref, Message msg) {
            if (msg.what == MSG_CHECK_BACKGROUND) {
                if (AppFlags.isAppInBackground(ref)) {
                    ref.sendAppBackgroundBroadcast();
                }
            } else if (msg.what == MSG_HIDE_LOADING) {
                ref.hideLoading();
            } else if (msg.what == MSG_SHOW_LOADING) {
                ref.showLoading(msg.arg2, (Boolean) msg.obj, msg.arg1);
            }
        }
    }

    /**
     * Lifecycle snapshot for one activity; the STATE_ values are what updateRecordState stores and
     * isAnyActivityVisible compares.
     */
    public static class ActivityRecord {
        public static int STATE_DESTROYED = 0;
        public static int STATE_CREATED = 1;
        public static int STATE_STARTED = 2;
        public static int STATE_RESUMED = 3;
        public static int STATE_PAUSED = 4;
        public static int STATE_STOPPED = 5;
        /**
         * -1 until the first update, which onCreate makes right after adding the record.
         */
        int state = -1;
        WeakReference<BaseActivity> activityRef;

        ActivityRecord(BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Each live BaseActivity has its own receiver, but the top-activity check below lets only the
     * instance whose class is on top react.
     */
    private class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.xm.NewAlarmAction")) {
                if (!AppFlags.isTopActivity(BaseActivity.this, BaseActivity.this.getClass())){
                    return;
                }
                // Only the main screen offers to open playback from the call dialog; other screens
                // show an acknowledge-only version.
                boolean isMainActivity = BaseActivity.this.getClass().getName().equals("com.pelrelio.activity.main.V2MainActivity");
                DbXmAlarm xmAlarm = (DbXmAlarm) intent.getSerializableExtra(
                        "ActionData");
                // Only alarms of type 40 that carry data lead to a dialog. The device must be
                // known to the device monitor, otherwise the alarm is ignored.
                if (xmAlarm != null && xmAlarm.getAlarmType() == 40) {
                    AppLog.log("onReceieve call alarm cameraId:" + xmAlarm.getCameraId());
                    DeviceMonitor monitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
                    if (monitor == null) {
                        return;
                    }
                    CameraItem item = monitor.getDeviceByCameraId(xmAlarm.getCameraId());
                    if (item == null) {
                        //device not find
                        return;
                    }
                    showCallDialog(item, isMainActivity);


                }

            }
        }

    }

    /**
     * Set as the loading dialog's back-key listener; a back press while loading is shown cancels
     * through cancelLoading.
     */
    public class LoadingCancelListener implements KeyDialog.OnBackKeyListener {
        @Override
        public void onBackKey(KeyDialog dialog) {
            cancelLoading();
        }
    }

}
