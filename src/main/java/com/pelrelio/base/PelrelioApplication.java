/*
 * Sets up process-wide services as the application starts and holds app-wide state for other
 * screens. attachBaseContext runs first: it saves the base context in a static field, installs the
 * push notification callback in the main process, installs the crash handler in every process and
 * then installs multidex. onCreate publishes the instance and sets up logging and the cache
 * directory. In the main process only, it then starts crash reporting and registers listeners with
 * the DeviceManager event distributor, including LoginStateListener and PushRegistrar. Most
 * remaining members are plain getters and setters over fields that other classes read and write.
 */
package com.pelrelio.base;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrelio.R;
import com.pelrelio.service.XmPersistentMsgDealService;
import com.pelrelio.xgreceicer.XgReceiver;
import com.pelrelio.upload.LogDbReporter;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;
import com.tencent.bugly.crashreport.CrashReport;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.log.LogCallback2;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class PelrelioApplication extends Application{
    /**
     * Set in attachBaseContext to the base context, so it is available to the notification
     * callback and to onCreate. LoginStateListener and PushRegistrar convert it to the application
     * context themselves.
     */
    private static Context appContext;

    /**
     * Created empty in onCreate; nothing in this class adds to it.
     */
    private List<Activity> activities;
    private String pushToken,pushAccount;
    private boolean enabled;
    private String appVersion;
    private String userId;
    private int callCameraId;
    private boolean resetDevice;
    private String resetDeviceUuid;
    private int unreadCount;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private NativeCrashListener nativeCrashListener = new NativeCrashListener();
    private AccountListener accountListener = new AccountListener();
    private PushRegistrar pushRegistrar;
    private LoginStateListener loginStateListener;
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Assigned in onCreate, so getInstance returns null when called earlier, for example from
     * attachBaseContext. PushRegistrar.onLogouted relies on it being set.
     */
    private static PelrelioApplication instance;

    public static PelrelioApplication getInstance() {
        return instance;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Starts a fresh, unpooled thread for every call and keeps no reference to it.
     */
    public void runOnNewThread(Runnable r) {
        Thread t = new Thread(r);
        t.start();
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * appContext must be assigned before interceptXgNotification, whose callback reads it. The
     * crash handler is installed in every process, while the notification callback is installed
     * only in the main process.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;

        if (AppFlags.isInMainProcess(base, this.getPackageName())) { // 主进程时才进行该操作
            interceptXgNotification();
        }
        installCrashHandler();
        android.support.multidex.MultiDex.install(base);
    }

    /**
     * Ends the whole process with status 0; CrashHandler calls this after logging, so no later
     * cleanup runs.
     */
    public void exitApp(){
        System.exit(0);
    }
    public void setPushAccount(String account){
        this.pushAccount = account;
    }


    /**
     * The main-process check repeats the caller's check, so a direct call from another process
     * installs nothing. The callback shows a notification only when the app is in the background
     * and sp_key_alarm_logout is true. PushRegistrar sets that flag on a non-local login and
     * clears it on logout.
     */
    public void interceptXgNotification(){
        Logger2.debug("Xgreceiver","--interceptXgNotification---"+getPackageName());
        if(AppFlags.isInMainProcess(appContext, this.getPackageName())){
            XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
                @Override
                public void handleNotify(XGNotifaction xgNotifaction) {
                    boolean enableAlarm = appContext.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE).getBoolean("sp_key_alarm_logout", false);
                    if(!enableAlarm)
                        return;
                    String title = xgNotifaction.getTitle();
                    String content = xgNotifaction.getContent();
                    String custom = xgNotifaction.getCustomContent();
                    // Defaults to 0 and is read from the "messageType" field of the custom JSON. A
                    // missing field, invalid JSON or a non-numeric value leaves it at 0, which the
                    // code below treats as an alarm. For example, custom content
                    // {"messageType":"1"} gives 1, the ringing call path.
                    int alarmType = 0;

                    try {
                        JSONObject json = new JSONObject(custom);
                        if (!json.isNull("messageType"))
                            alarmType = Integer.valueOf(json.getString("messageType"));
                        if (!json.isNull("key")) {
                            String key = json.getString("key");
                            if (key.equals("tip")) {
                            }
                        }
                    } catch (Exception e) {

                    }

                    // In the foreground the push is ignored here, so this callback posts no
                    // notification.
                    if(AppFlags.isAppInBackground(appContext)){
                        Logger2.info("AAAAAEEEEE","AppUtils.isBackground(context)"+AppFlags.isAppInBackground(appContext));
                        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Channels exist only from API 26. Type 1 uses channel 1, high importance
                        // with the ring sound; every other type uses channel 2. Re-creating an
                        // existing channel on each push is harmless.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            if(alarmType ==1){
                                String NOTIFICATION_CHANNEL_NAME = getString(R.string.app_name);
                                NotificationChannel notificationChannel = new NotificationChannel("my_channal_1", NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                                notificationChannel.enableLights(true);
                                notificationChannel.setLightColor(Color.RED);
                                notificationChannel.enableVibration(true);
                                notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" +R.raw.call_ring), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }else{
                                String NOTIFICATION_CHANNEL_NAME = getString(R.string.app_name);
                                NotificationChannel notificationChannel = new NotificationChannel("my_channal_2", NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                                notificationChannel.enableLights(true);
                                notificationChannel.setLightColor(Color.RED);
                                notificationChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                        }
                        // Tapping the notification broadcasts to XgReceiver with action
                        // "<package>.xg.staticreceiver". Type 1 adds detail "call", type 8 adds no
                        // detail, and any other type adds "alarm".
                        Intent xgintent = new Intent(appContext, XgReceiver.class);
                        xgintent.setAction(getPackageName()+".xg.staticreceiver");
                        if(alarmType==1){
                            xgintent.putExtra("detail", "call");
                        }else if(alarmType==8){
                            Logger2.info("AAAAA","alarnType==8 share");
                        }else{
                            xgintent.putExtra("detail", "alarm");
                        }
                        // The request code is the notification's own id (alarmType), so each
                        // notification keeps its own PendingIntent and detail.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, alarmType, xgintent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The launcher bitmap is decoded again on every push and used as the large
                        // icon.
                        Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.app_launcher);
                        Notification notification;
                        //8.0
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // The channel id here must match the one created above for the same
                            // type; before API 26 the builder takes no channel.
                            if(alarmType == 1){
                                notification = new Notification.Builder(appContext,"my_channal_1")
                                        .setContentTitle(title)
                                        .setSmallIcon(R.drawable.app_launcher, 100)
                                        .setLargeIcon(icon)
                                        .setContentText(content)
                                        .setAutoCancel(true)
                                        .setContentIntent(pendingIntent)
                                        .setWhen(System.currentTimeMillis())
                                        .build();
                            }else{
                                notification = new Notification.Builder(appContext,"my_channal_2")
                                        .setContentTitle(title)
                                        .setSmallIcon(R.drawable.app_launcher, 100)
                                        .setLargeIcon(icon)
                                        .setContentText(content)
                                        .setAutoCancel(true)
                                        .setContentIntent(pendingIntent)
                                        .setWhen(System.currentTimeMillis())
                                        .build();
                            }

                        } else {
                            notification = new Notification.Builder(appContext).setContentTitle(title)
                                    .setSmallIcon(R.drawable.app_launcher, 100)
                                    .setLargeIcon(icon)
                                    .setContentText(content)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setWhen(System.currentTimeMillis())
                                    .build();
                        }
                        // Pre-26 devices play the notification's own sound field. On API 26 and
                        // later the channel's sound setting applies instead, and type 1's channel
                        // carries the same ring tone.
                        if(alarmType==1){
                            notification.sound=Uri.parse("android.resource://" + getPackageName() + "/" +R.raw.call_ring);
                        }else{
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                        // Because the notification id is alarmType, pushes of the same type share
                        // one slot: a second type-2 alarm replaces the first. Cancelling first
                        // removes the old entry before the new one is posted.
                        notificationManager.cancel(alarmType);
                        notificationManager.notify(alarmType, notification);
                    }
                }
            });
        }
    }
    /**
     * PushRegistrar resets this and the push account to null on logout.
     */
    public void setPushToken(String token){
        this.pushToken = token;
    }

    public PushRegistrar getPushRegistrar() {
        return pushRegistrar;
    }

    /**
     * Holds the second argument of the last login event, recorded by AccountListener and also
     * passed to CrashReport.setUserId; null until the first login.
     */
    public String getCrashUserId() {
        return userId;
    }

    public int getCallCameraId() {
        return callCameraId;
    }

    public void setCallCameraId(int callCameraId) {
        this.callCameraId = callCameraId;
    }

    public void setResetDevice(boolean resetDevice) {
        this.resetDevice = resetDevice;
    }

    public void setResetDeviceUuid(String resetDeviceUuid) {
        this.resetDeviceUuid = resetDeviceUuid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
    /**
     * Order matters here. CacheDirUtil.init must run before the log paths below are built from
     * getCacheDir, and instance is set before any listener here can call getInstance. Steps up to
     * the LoginTracker listener run in every process; the rest run only in the main process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("bugly","@onCreate in=");
        activities = new ArrayList<>();
        instance = this;
        ToastUtils.setCustomLayoutId(R.layout.toast_default);
        Logger2.setLogEnabled(false);
        CacheDirUtil.init(appContext);
        LoginTracker.addListener(new LogDbReporter(appContext));
        if(AppFlags.isInMainProcess(appContext, this.getPackageName())){

            Logger2.debug("bugly","@onCreate isInProcess=");
            // Crash reporting starts with the id from getBuglyAppId.
            CrashReport.initCrashReport(appContext, AppFeatures.getBuglyAppId(), false);
            final String fileAppLog = CacheDirUtil.getCacheDir() + File.separator + "applog.log";
            final String fileNordaren = CacheDirUtil.getCacheDir() + File.separator + "nordaren.log";
            AppLog.init(fileAppLog,"PwLog",true);
            final IXmSystem xmSystem = DeviceManager.getInstance();
            // Core library logs go to nordaren.log in the cache directory; the callback receives
            // log content but does nothing with it.
            xmSystem.xmGetLoggerConfiger().setLogFile(fileNordaren).setCallback(new LogCallback2() {
                @Override
                public void onLog(String content) {
                }
            });
            // XmPersistentMsgDealService is started only once the core system reports that it has
            // finished initialising.
            xmSystem.xmGetSysEventDistributor().registerOnInitedListener(new XmSysEvent.OnInitedListener(){
                @Override
                public void onInited() {
                    Intent it = new Intent(appContext, XmPersistentMsgDealService.class);
                    appContext.startService(it);
                }
            });
            xmSystem.xmGetSysEventDistributor().registerOnLoginedListener(accountListener);
            xmSystem.xmGetSysEventDistributor().registerOnPswModifyListener(accountListener);
            xmSystem.xmGetSysEventDistributor().registerOnLogoutedListener(accountListener);
            // Both helpers are built from appContext and then subscribe themselves to login and
            // logout events through register().
            loginStateListener = new LoginStateListener(appContext);
            pushRegistrar = new PushRegistrar(appContext);
            loginStateListener.register();
            pushRegistrar.register();
            // accountListener is also registered for the init event, where it fetches the app
            // version.
            xmSystem.xmGetSysEventDistributor().registerOnInitedListener(accountListener);
            xmSystem.xmGetSysEventDistributor().registerOnNativeCrashListener(nativeCrashListener);
        }
    }

    /**
     * Sets the default handler for uncaught exceptions on any thread, then posts a task that runs
     * a nested Looper.loop() on the main thread. Later main-thread messages are dispatched inside
     * that nested loop, so an exception they throw lands in this catch. From there it goes to
     * crashHandler, which logs it and exits the process.
     */
    private void installCrashHandler() {
        final CrashHandler crashHandler = new CrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.loop();
                } catch (Throwable e) {
                    e.printStackTrace();
                    crashHandler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Requests the version from the core system. On success it casts the result to XmAppVersion
     * and commits its version under "APP_VERSION". Errors are ignored, and the appVersion field is
     * not touched.
     */
    private void fetchAppVersion() {
        DeviceManager.getInstance().xmGetAppVersion(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo err) {

            }

            @Override
            public void onSuc(Object appVer) {
                saveAppVersion((XmAppVersion) appVer);
            }

            void saveAppVersion(XmAppVersion appVer) {
                appContext
                        .getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE)
                        .edit()
                        .putString("APP_VERSION", appVer.getVersion())
                        .commit();
            }
        });
    }

    /**
     * Logs native crash text reported by the core library; unlike CrashHandler it does not end the
     * process.
     */
    public class NativeCrashListener implements XmSysEvent.OnNativeCrashListener {

        @Override
        public void onNativeCrash(String s) {
            Logger2.debug("Crash","----"+s);
            AppLog.log("--native crash catch--",s);
        }
    }

    /**
     * Builds one report from the "user is:" label, the Android SDK level labelled as version code,
     * the device model and the full stack trace. It logs the report through AppLog, then exits the
     * process.
     */
    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            StringWriter crashInfo = new StringWriter();
            PrintWriter printWriter = new PrintWriter(crashInfo);
            ex.printStackTrace(printWriter);
            String versionCode = "version code is " + Build.VERSION.SDK_INT + "\n";
            String userAccount = "user is:" ;
            String deviceModel = "Model is " + android.os.Build.MODEL + "\n";
            String allCrashInfo = userAccount + versionCode + deviceModel + crashInfo.toString();
            AppLog.log("---exception---{}", allCrashInfo);
            ex.printStackTrace();
            exitApp();
        }
    }


    /**
     * Groups the account events that matter to the application. A login records the user id for
     * crash reports, the init event triggers fetchAppVersion, a logout is only logged, and a
     * password change does nothing.
     */
    private class AccountListener implements
                        XmSysEvent.OnInitedListener,
                        XmSysEvent.OnLogoutedListener,
                        XmSysEvent.OnLoginedListener,
                        XmSysEvent.OnPswModifyListener {

        @Override
        public void onLogouted(String s, String s1) {
            Logger2.debug("ActivityLife","--------relocate---onLogouted---1------"+s1);
        }

        @Override
        public void onPswModify(String s) {

        }

        @Override
        public void onLogined(String s, String s1) {
            userId = s1;
            CrashReport.setUserId(userId);
        }

        @Override
        public void onInited() {
            fetchAppVersion();
        }
    }
}
