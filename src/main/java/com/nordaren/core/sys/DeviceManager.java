/*
 * Serves as the process-wide entry point to a native camera networking layer: it loads native
 * libraries, initializes the layer against a manager IP resolved from a country or server code,
 * logs accounts in and out, and caches the cloud device list beside devices found by LAN search.
 * Most requests check a per-operation future so only one of each kind runs, then call native code
 * on a RequestTask worker and answer through the caller's listener. Init must finish before login;
 * initSemaphore holds callers while it runs, and relocateSemaphore keeps login, demo login,
 * relocation and server switching from overlapping. Connection changes reach registered listeners
 * under connectLock.
 */
package com.nordaren.core.sys;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.config.CoreConstants;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.exception.AccountLoggedInException;
import com.nordaren.core.exception.InitTimeoutException;
import com.nordaren.core.exception.NotInitException;
import com.nordaren.core.feature.FeatureChecker;
import com.nordaren.core.helper.AccountUtils;
import com.nordaren.core.helper.ContextInitializer;
import com.nordaren.core.helper.NetTypeResolver;
import com.nordaren.core.log.LogCallback;
import com.nordaren.core.log.LogConfigurable;
import com.nordaren.core.log.XmLoggers;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAllNetTfIndexFile;
import com.nordaren.core.model.XmAppType;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceBriefInfo;
import com.nordaren.core.model.XmDeviceVersion;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmNetTypeInfo;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.model.XmShmTime;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.d.NetConfigManager;
import com.nordaren.core.d.NetConfigProvider;
import com.nordaren.core.permission.ActionRequest;
import com.nordaren.core.permission.DemoPermissionChecker;
import com.nordaren.core.permission.OwnerPermissionChecker;
import com.nordaren.core.permission.PermissionChecker;
import com.nordaren.core.play.SecurityPswStore;
import com.nordaren.core.play.XmPTZPlayController;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.IXmBinderManager;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.IXmTalkManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.DecoderController;
import com.nordaren.core.view.decoderView.stream.DecoderControl;
import com.nordaren.utils.AppInfoUtils;
import com.nordaren.utils.ThreadUtils;
import com.nordaren.utils.log.XmLog;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.task.RequestTask.ChainedFuture;
import com.nordaren.utils.task.RequestTask.ErrorListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton implementing four interfaces at once, so getInstance, getDecoderController and
 * getSystemInterface all hand out this same object. Its fields fall into three groups: resolved
 * server state, one ChainedFuture per request kind used as an in-flight guard, and caches that
 * logout resets.
 */
public class DeviceManager implements CoreSystem, CoreResources, IXmSystem, DecoderController {
   /**
    * Guards the lazy load of panoExes so two callers of loadPanoExes cannot both fetch and pass
    * the table to native code.
    */
   public static final Object panoLock = new Object();
   /**
    * Makes the in-flight check, the permission check and the submit in
    * xmGetRemoteDeviceListFromNet one step, so two callers cannot both see remoteFileTask as idle.
    */
   public static final Object remoteListLock = new Object();
   /**
    * Guards onlineTask while a new online-state query is either chained onto the running one or
    * submitted fresh.
    */
   public static final Object onlineLock = new Object();
   /**
    * Read by loadLibraryIfNeeded: a library is loaded when its entry is missing or true, so only
    * an explicit false skips it. Nothing in this class writes to the map.
    */
   public static HashMap<String, Boolean> libLoadState = new HashMap<>();
   /**
    * Created on first getInstance call by double-checked locking on the class object.
    */
   private static DeviceManager instance;
   /**
    * Every read and change of mgrConnectListeners takes this lock, so a listener added or removed
    * mid-notification does not disturb the loop.
    */
   public final Object connectLock = new Object();
   /**
    * Becomes true only after native init reports success; login entry points check it through
    * checkInitialized and relocation checks it directly.
    */
   private volatile boolean initialized = false;
   private volatile boolean stopped = false;
   /**
    * Single permit held by initInternal from the caller thread until the init task finishes on any
    * path. waitForInit and isInited take it and give it straight back, which makes them wait out a
    * running init.
    */
   private Semaphore initSemaphore = new Semaphore(1);
   /**
    * Single permit serializing login, demo login, country relocation and device server switching.
    * For the login paths it is released only after the device list fetch that follows login ends,
    * not when the native login call returns.
    */
   private Semaphore relocateSemaphore = new Semaphore(1);
   /**
    * Country code recorded by init, relocation or server switch; returned by
    * xmGetUserLoginCountry.
    */
   private String userCountryCode = null;
   /**
    * Manager IP resolved from serverCode; written at the same points as serverCode so the two stay
    * paired.
    */
   private String mgrIp = null;
   /**
    * Current server code; compared with each device's server code to decide whether the device
    * lives on the server now in use.
    */
   private String serverCode = null;
   private SessionHelper sessionHelper;
   /**
    * Records which path last set serverCode: 0 until set, 1 after init, 2 after
    * xmConnectToDevServer, 3 after xmReLocateCountry.
    */
   private int serverCodeConfigType = 0;
   private int reserved = 0;
   private Handler handler;
   private NetConfigProvider netConfigProvider = null;
   private Context appContext;
   private LogCallback logCallback;
   private LogConfigurable logConfigurable;
   private QueryDispatcher.Callback emptyListener = new QueryDispatcher.Callback() {
   };
   /**
    * Cached result of loadPanoExes; stays null while the provider has returned nothing, so the
    * next call retries.
    */
   private XmPanoEx[] panoExes = null;
   private ChainedFuture initTask;
   private ChainedFuture remoteFileTask = null;
   private ChainedFuture indexFileTask = null;
   private ChainedFuture allNetTfTask = null;
   /**
    * Devices reported by LAN search, at most one per uuid; the list object also serves as its own
    * lock for the listener below and findLanDevice.
    */
   private List<XmDevice> lanDevices = new ArrayList<>();
   /**
    * Merges LAN search results into lanDevices; it is registered only at the end of a completed
    * init task.
    */
   private IXmOnLanSearchDevListener lanSearchListener = new IXmOnLanSearchDevListener() {
      @Override
      public void onSearchedLanDev(XmDevice result) {
         // Locking the list keeps findLanDevice from iterating while an entry is added here.
         synchronized (lanDevices) {
            // Set when an entry with the same uuid is found; only then is the new result dropped
            // in favour of updating the existing object in place, so references already handed out
            // see the fresh IP, port and camera id.
            boolean bf = false;
            for (XmDevice dev : lanDevices) {
               if (dev.getmUuid().equals(result.getmUuid())) {
                  dev.setmDevType(result.getmDevType());
                  dev.setmIpcTcpPort(result.getmIpcTcpPort());
                  dev.setmIpcGateWay(result.getmIpcGateWay());
                  dev.setmIpcIp(result.getmIpcIp());
                  dev.setmCameraId(result.getmCameraId());
                  dev.setmOwnerType(result.getmOwnerType());
                  bf = true;
                  break;
               }
            }
            if (!bf) {
               XmLog.debug("onSearchedLanDev", "lan add XmDevice ip:" + result.getmIpcIp() + " uuid " + result.getmUuid() + " cameraid:" + result.getmCameraId());

               lanDevices.add(result);
            }
         }
      }
   };
   private XmSysApi sysApi;
   /**
    * Head of a checker chain: the demo checker runs first and passes on to the owner checker set
    * with setNext.
    */
   private PermissionChecker permissionChecker;
   private XmSysEventDistributor eventDistributor;
   private FeatureChecker featureChecker;
   private BinderCore binderCore;
   private XmBinderManager binderManager;
   private AccountManager accountManager;
   /**
    * Only a weak reference is kept here, so this object does not hold a decoder alive on its own.
    */
   private WeakReference<DecoderControl> streamCallback;
   /**
    * Non-null means an account is logged in, whether remote, demo or local; xmGetCurAccount hands
    * out clones, while login and logout replace this reference.
    */
   private XmAccount loginAccount;
   /**
    * Null before the first successful fetch and after logout; while null, xmGetDeviceList goes to
    * the network and findDevice searches only the LAN list.
    */
   private List<XmDevice> deviceList;
   /**
    * Receives add, rename and delete events once init has registered it, keeping deviceList in
    * step with server-side changes.
    */
   private DeviceEventListener eventHandler = new DeviceEventListener();
   private ChainedFuture refreshListTask = null;
   private ChainedFuture briefListTask = null;
   private ChainedFuture deviceListTask = null;
   private ChainedFuture onlineTask = null;
   private ChainedFuture loginTask = null;
   private ChainedFuture demoLoginTask = null;
   /**
    * Written from worker threads and the disconnect event without a lock; listeners are told of
    * each change under connectLock.
    */
   private boolean mgrConnected = false;
   private List<OnXmMgrConnectStateChangeListener> mgrConnectListeners = new ArrayList<>();
   private ChainedFuture connectServerTask;
   private ChainedFuture setMgrConnectTask = null;
   private ChainedFuture mgrSigninTask = null;
   private ChainedFuture shareTask = null;
   private ChainedFuture deleteShareTask = null;
   private ChainedFuture sharedUsersTask = null;
   private ChainedFuture deleteDeviceTask = null;
   private ChainedFuture deviceVersionTask = null;
   private ChainedFuture appVersionTask = null;
   /**
    * Per-camera talk managers built lazily by xmGetTalkManager; cleared on logout and the entry
    * removed when a device is deleted.
    */
   private HashMap<Integer, IXmTalkManager> talkManagers = new HashMap<Integer, IXmTalkManager>();
   /**
    * Per-camera info managers built lazily by xmGetInfoManager; cleared on logout, removed on
    * delete or through reMoveInfoManager.
    */
   private HashMap<Integer, IXmInfoManager> infoManagers = new HashMap<Integer, IXmInfoManager>();
   private ChainedFuture downloadTask = null;
   private ChainedFuture reLocateTask;
   private ChainedFuture spareTaskA = null;
   private ChainedFuture spareTaskB = null;
   private ChainedFuture localNetTask = null;
   private IXmExtraBinderManager extraBinderManager = null;

   /**
    * The order matters: loggers first because loadLibraryIfNeeded logs, libraries next because
    * XmSysApi calls into them, then the event distributor is handed to native code before anything
    * else can raise events.
    */
   private DeviceManager() {
      XmLoggers.LoggerPair bf = XmLoggers.create();
      logCallback = bf.callback;
      logConfigurable = bf.configurable;
      loadLibraryIfNeeded("pwnativenetsdk");
      loadLibraryIfNeeded("voiceRecog");
      eventDistributor = new XmSysEventDistributor(logCallback);
      sysApi = new XmSysApi();
      // From here on, native events arrive through eventDistributor, which the init task later
      // uses to register the device and disconnect listeners.
      sysApi.native_registeEventDistributor(eventDistributor);
      permissionChecker = new DemoPermissionChecker();
      permissionChecker.setNext(new OwnerPermissionChecker());
      featureChecker = new FeatureChecker();
      netConfigProvider = NetConfigManager.getInstance();
      netConfigProvider.setCallback(logCallback);
      // RequestTask's error listener is static, so this routes errors from every task in the
      // process, not only this class's, into logCallback.
      RequestTask.setErrorListener(new ErrorListener() {
         @Override
         public void onError(String errMsg) {
            if (logCallback != null) {
               logCallback.log(errMsg);
            }
         }
      });
   }

   /**
    * Linear scan by camera id under the list lock; returns the live entry rather than a copy, or
    * null when no LAN device has that id.
    */
   private XmDevice findLanDevice(int cameraId) {
      synchronized (lanDevices) {
         for (XmDevice dev : lanDevices) {
            if (dev.getmCameraId() == cameraId) {
               return dev;
            }
         }
      }

      return null;
   }

   /**
    * 序列化方式深度复制列表
    */
   private List<XmDevice> copyDeviceList(List<XmDevice> source) {
      // Callers receive an independent copy, so edits they make never reach the cached list.
      // XmDevice and the list class must be serializable; any failure is printed and turns into a
      // null result, not an exception.
      List<XmDevice> deviceList;
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(baos);
         oos.writeObject(source);
         ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
         ObjectInputStream ois = new ObjectInputStream(bais);
         deviceList = (List<XmDevice>) ois.readObject();
      } catch (Exception e) {
         e.printStackTrace();
         deviceList = null;
      }
      return deviceList;
   }

   /**
    * Continuation shared by xmAmazonLogin and xmLoginDemo once native login has produced an
    * account. Both outcomes release relocateSemaphore, which is what ends the hold the login task
    * took; success also tells sessionHelper and passes the account, not the device list, to the
    * caller.
    */
   private void fetchDevicesAfterLogin(final OnXmListener<XmAccount> listener, final XmAccount loginedAccount) {
      logCallback.log("@xmLogin begin getdevice");

      // If deviceList is already set this answers at once from the cache without a network trip.
      xmGetDeviceList(new OnXmListener<List<XmDevice>>() {

         @Override
         public void onSuc(List<XmDevice> devices) {
            logCallback.log("@xmLogin login getDeviceAfterLoginSucceed suc");
            for (XmDevice xmDevice : devices) {
               logCallback.log("获取到的设备 cameraId" + xmDevice.getmCameraId() + " mac " + xmDevice.getmUuid() + " name " + xmDevice.getmName());
            }
            LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#xmGetDeviceList suc"));
            if (sessionHelper != null) {
               sessionHelper.onLogin();
            }
            // A throwing caller listener is caught here so the permit release below still runs.
            try {
               listener.onSuc(loginedAccount);
            } catch (Exception e) {
               e.printStackTrace();
            }
            relocateSemaphore.release();
         }

         @Override
         public void onErr(XmErrInfo mErrInfo) {
            // A failed device fetch undoes the login natively and locally, so the caller is not
            // left with an account but no device list.
            if (loginAccount != null) {
               sysApi.native_xmLogout();
               loginAccount = null;
            }
            // The error reported is read fresh from native code, not the mErrInfo passed in.
            XmErrInfo errInfo = xmGetErrInfo();
            LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#xmGetDeviceList err errcode:" + errInfo.errCode), new LogParam("errcode", errInfo.errCode + ""));
            try {
               listener.onErr(errInfo);
            } catch (Exception e) {
               e.printStackTrace();
            }
            relocateSemaphore.release();
            logCallback.log("@xmLogin login error getDevice id:{} code:{} describe:{}", Long.valueOf(errInfo.errId), Long.valueOf(errInfo.errCode), errInfo.discribe);
         }
      });
   }

   /**
    * A library is loaded unless its libLoadState entry is false; with the map never filled in this
    * class, both libraries are always attempted at construction.
    */
   private void loadLibraryIfNeeded(String lib_name) {
      if (libLoadState.get(lib_name) == null || libLoadState.get(lib_name)) {
         try {
            System.loadLibrary(lib_name);
            logCallback.log("@loadlibrary loadLibraryIfNeed:" + lib_name);
         } catch (Exception e) {
            logCallback.log("@loadlibrary exception lib:" + lib_name + " msg:" + e.getMessage());
         }
      }
   }

   /**
    * Waits up to time milliseconds for the init permit and hands it back at once when acquired.
    * Success only means no init is running; callers still check initialized, because a failed init
    * also releases the permit. Timeout or interruption raises InitTimeoutException.
    */
   private boolean waitForInit(long time) throws InitTimeoutException {
      boolean bres = false;
      try {
         bres = initSemaphore.tryAcquire(time, TimeUnit.MILLISECONDS);
      } catch (Exception exception) {
         exception.printStackTrace();
         bres = false;
      } finally {
         if (bres) {
            initSemaphore.release();
         }
      }
      if (!bres) {
         throw new InitTimeoutException("XmSysApi init out of wait time:" + time + "ms");
      } else {
         return true;
      }
   }

   /**
    * Looks in the cloud list first and falls back to the LAN list, so a camera id present in both
    * resolves to the cloud entry. The live object is returned; public callers go through
    * xmFindDevice for a clone.
    */
   private XmDevice findDevice(int cameraId) {
      if (deviceList == null) {
         return findLanDevice(cameraId);
      }
      synchronized (deviceList) {
         for (XmDevice dev : deviceList) {
            if (dev.getmCameraId() == cameraId) {
               return dev;
            }
         }
      }

      return findLanDevice(cameraId);
   }

   /**
    * The instance field is checked again inside the class lock so two threads racing the first
    * call build only one DeviceManager.
    */
   public static IXmSystem getInstance() {
      if (instance == null) {
         synchronized (DeviceManager.class) {
            if (instance == null) {
               instance = new DeviceManager();
            }
         }
      }
      return instance;
   }

   public static DecoderController getDecoderController() {
      return (DecoderController) getInstance();
   }

   public static CoreSystem getSystemInterface() {
      return (CoreSystem) getInstance();
   }

   /**
    * Either returns true or throws, so the if around each call only ever takes the true branch.
    */
   private boolean checkInitialized() throws NotInitException {
      if (!initialized) {
         throw new NotInitException("system not init!!!");
      }
      return true;
   }

   @Override
   public LogCallback getLogger() {
      return logCallback;
   }

   /**
    * The native side receives the callback directly; the weak reference kept here is separate from
    * whatever native code holds.
    */
   @Override
   public void setStreamCallback(DecoderControl callback) {
      streamCallback = new WeakReference<>(callback);
      sysApi.native_xmSetStreamCb(callback);
   }

   /**
    * If an account is already in place, the same username gets that account back at once with no
    * network call, and a different one throws. Otherwise it waits up to 1000 ms for init, throws
    * when not initialized, and refuses with code 500001 if a login is in flight. The actual login
    * runs on a worker and returns true before it finishes.
    */
   @Override
   public boolean xmAmazonLogin(final String username, final String password, final String token, final int tokenType, @NonNull final OnXmListener<XmAccount> listener) throws NotInitException, InitTimeoutException, AccountLoggedInException {
      if (loginAccount != null) {
         if (!loginAccount.getmUsername().equals(username)) {
            throw new AccountLoggedInException("xmAmazonLogin please logout curAccount!");
         }
         listener.onSuc(loginAccount);
         return true;
      }

      waitForInit(1000);
      if (!initialized) {
      }
      if (checkInitialized()) {
         if (loginTask != null && !loginTask.isDone()) {
            listener.onErr(new XmErrInfo(103, 500001, "task already running"));
            return false;
         }

         // Submitted only after the in-flight check, so a second call during a slow login gets the
         // 500001 error and false.
         loginTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
               ThreadUtils.setThreadName("xmLogin thread");

               logCallback.log("@xmLogin begin login exec");
               try {
                  // Blocks this worker until any relocation, server switch or other login has
                  // given the permit back.
                  relocateSemaphore.acquire();
               } catch (Exception e) {
                  e.printStackTrace();
               }
               logCallback.log("@xmLogin mRelocateSem.acquired");
               try {
                  logCallback.log("@xmLogin begin login");
                  XmSysDataDef.XmLoginInfo info = new XmSysDataDef.XmLoginInfo();
                  // The username is encoded for the native layer here and decoded back onto the
                  // returned account after a successful login.
                  info.username = AccountUtils.encodeUsername(username);
                  XmLog.debug("ToPlatform", "=========username " + info.username);
                  info.psw = password;
                  info.localeLang = AccountUtils.getLocaleLang(appContext);
                  info.platformType = CoreConstants.appTypeId;
                  info.usertype = 1;
                  info.mTokenType = tokenType;
                  info.token = token;
                  logCallback.log("@xmLogin tokentype:" + info.mTokenType);
                  // loginAccount is set from the worker, so other threads can see a non-null
                  // account before the device list fetch has finished.
                  loginAccount = sysApi.native_xmLogin(info);
                  LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#native_xmLogin suc!"), new LogParam("countrycode", userCountryCode), new LogParam("servercode", serverCode));
                  if (loginAccount != null) {
                     loginAccount.setmUsername(AccountUtils.decodeUsername(loginAccount.getmUsername()));
                     fetchDevicesAfterLogin(listener, loginAccount);
                     logCallback.log("@xmLogin login suc:" + info.username);
                  } else {
                     XmErrInfo errInfo = xmGetErrInfo();
                     // Only for error code 15000 is the bare code also sent to the login tracker,
                     // beside the error reported to the listener.
                     if (errInfo.errCode == 15000L) {
                        LoginTracker.updateAction(ActionType.Login, new LogParam("errcode", errInfo.errCode + ""));
                     }
                     listener.onErr(errInfo);
                     // Failed logins release the permit here themselves, since
                     // fetchDevicesAfterLogin is not reached to do it.
                     relocateSemaphore.release();
                     logCallback.log("@xmLogin login err username:{} id:{} code:{} describe:{}", info.username, Long.valueOf(errInfo.errId), Long.valueOf(errInfo.errCode), errInfo.discribe);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  logCallback.log("@xmLogin exception " + e.getMessage());
                  LoginTracker.updateAction(ActionType.Login, new LogParam("log", "#native_xmLogin Exception:" + e.getMessage()), new LogParam("errcode", "-1"));
                  // Exceptions also return the permit so later logins and relocations are not left
                  // waiting forever.
                  relocateSemaphore.release();
                  listener.onErr(xmGetErrInfo());
               }
               // Clearing the future lets the next login pass the in-flight check without waiting
               // for isDone.
               loginTask = null;
            }
         });
      }

      return true;
   }

   /**
    * With no account logged in every action is refused; otherwise the chain judges the action
    * against the account alone, without a device.
    */
   @Override
   public boolean xmCheckAccountPermisstion(XmPermissonAction action) {
      return loginAccount == null ? false : permissionChecker.check(new ActionRequest(action, loginAccount));
   }

   /**
    * Local accounts treat every device as on the common server. Otherwise the device must be
    * known; one with an empty server code counts as common, else its code must equal the current
    * one. For example, current code "A" and device code "B" gives false.
    */
   @Override
   public boolean xmCheckDevIsCommonServer(int deviceId) {
      XmAccount loginedAccount = xmGetCurAccount();
      if (loginedAccount != null && loginedAccount.isLocal()) {
         return true;
      } else {
         XmDevice dev = findDevice(deviceId);
         if (dev == null) {
            return false;
         } else if (dev.getmCameraId() == deviceId) {
            if (!TextUtils.isEmpty(dev.getmServerCode())) {
               return dev.getmServerCode().equals(serverCode);
            }
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The device looked up may be null when connectId is unknown; FeatureChecker receives it as is.
    */
   @Override
   public boolean xmCheckFeature(XmFeatureAction action, int connectId) {
      return featureChecker.check(findDevice(connectId), action);
   }

   /**
    * Refused when nobody is logged in or the camera id is found in neither the cloud nor the LAN
    * list.
    */
   @Override
   public boolean xmCheckPermisson(XmPermissonAction action, int deviceId) {
      XmDevice dev = findDevice(deviceId);
      return (loginAccount == null || dev == null) ? false : permissionChecker.check(new ActionRequest(action, loginAccount, dev));
   }

   /**
    * Moves the session to the server the device belongs to. It needs a loaded device list and a
    * known device; a device already on the current server succeeds at once. Otherwise the permit
    * is taken on the caller thread, and the worker resolves the IP, stores the new server state as
    * type 2, logs out and repoints native code at the new manager IP.
    */
   @Override
   public boolean xmConnectToDevServer(final String countryCode, final int connectId, final OnXmSimpleListener listener) {
      if (deviceList == null) {
         listener.onErr(new XmErrInfo(-100, 500004, ""));
         return false;
      }
      XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===1");
      final XmDevice device = xmFindDevice(connectId);
      if (device == null) {
         listener.onErr(new XmErrInfo(-100, 500004, ""));
         return false;
      }
      XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===2");
      // Matching server codes need no switch, so the listener hears success without any native
      // call.
      if (device.getmServerCode().equals(serverCode)) {
         listener.onSuc();
         return true;
      }
      XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===3");
      if (connectServerTask != null && !connectServerTask.isDone()) {
         if (listener != null) {
            listener.onErr(new XmErrInfo(-100, 500001, "task already running"));
         }
         return false;
      }

      XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===4");
      XmLog.debug("RelocateSem", "==xmConnectToDevServer1==");
      try {
         // Taken on the calling thread before submitting, so the caller blocks while a login or
         // relocation holds the permit; every worker path below gives it back.
         relocateSemaphore.acquire();
      } catch (Exception e) {
         e.printStackTrace();
      }
      XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===5");
      XmLog.debug("RelocateSem", "==xmConnectToDevServer2==");
      connectServerTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===6");
            ThreadUtils.setThreadName("xmConnectToDevServer thread");
            // This local shadows the field; the field is assigned only after the IP resolves.
            String mgrIp = netConfigProvider.getServerIp(device.getmServerCode());
            XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===7" + mgrIp);
            try {
               if (mgrIp == null) {
                  if (listener != null) {
                     listener.onErr(new XmErrInfo(100, 30001, "xmConnectToDevServer parse login ip err"));
                  }
                  XmLog.debug("RelocateSem", "==xmConnectToDevServer3==");
                  relocateSemaphore.release();
                  return;
               }
               XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===8");
               // The server fields are updated before the native reconfigure, so they already name
               // the new server if that call then fails.
               serverCode = device.getmServerCode();
               serverCodeConfigType = 2;
               DeviceManager.this.mgrIp = mgrIp;
               userCountryCode = countryCode;
               logCallback.log("@xmConnectToDevServer devName:{} devId:{} toservercode:{} curServerCode:{} tomgrip:{} mCountryCode:{]", device.getmName(), device.getmCameraId(), device.getmServerCode(),
                       serverCode, mgrIp, userCountryCode);
               XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===9 mServerCode:" + serverCode + ",mServerCodeConfigType:" + serverCodeConfigType + ",mCountryCode:" + userCountryCode);
               if (loginAccount != null) {
                  XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===10");
                  // Logout drops the account and device list, so the next login fetches devices
                  // from the new server.
                  xmLogout();
               }

               // xmMgrDisconnect only returns true, so this call leaves the native manager
               // connection as it is.
               xmMgrDisconnect();
               XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===11");
               XmLog.debug("Server", "--xmConnectToDevServer native_xmReConfigMgrIp---");
               // Repoints native code at the resolved IP; its boolean decides which listener
               // callback runs.
               boolean bres = sysApi.native_xmReConfigMgrIp(mgrIp);
               XmLog.debug("Server", "--xmConnectToDevServer native_xmReConfigMgrIp after---" + bres);
               XmLog.info("qiehuanfuwuqi", "===xmConnectToDevServer===11" + bres);
               if (!bres) {
                  listener.onErr(xmGetErrInfo());
               } else {
                  listener.onSuc();
               }
               XmLog.debug("RelocateSem", "==xmConnectToDevServer4==");
               relocateSemaphore.release();
            } catch (Exception ex) {
               logCallback.log("@xmConnectToDevServer Exception " + ex.toString());
               relocateSemaphore.release();
               listener.onErr(xmGetErrInfo());
            }
            // Cleared after the listener returns, so a listener that starts another switch from
            // its callback sees the old future, which may not yet report done.
            connectServerTask = null;
         }
      });
      return true;
   }

   /**
    * Needs Ctrl_DeleteDevice permission on the camera, reported as code 40002 when refused, and
    * one delete at a time. The cached device list is not edited here; the cached info and talk
    * managers for the camera are dropped once the native delete succeeds.
    */
   @Override
   public boolean xmDeleteDevice(final int cameraId, final String uuid, @NonNull final OnXmSimpleListener listener) {
      if (!xmCheckPermisson(XmPermissonAction.Ctrl_DeleteDevice, cameraId)) {
         listener.onErr(new XmErrInfo(143, 40002, ""));
         return false;
      }
      if (deleteDeviceTask != null && !deleteDeviceTask.isDone()) {
         listener.onErr(new XmErrInfo(143, 500001, "task already running"));
         return false;
      }

      deleteDeviceTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmDeleteDevice thread");
            XmLog.info("AAAAAEEEEE", "xmDeleteDevice thread   mCameraid:" + cameraId + ",uuid:" + uuid);
            boolean bres = sysApi.native_xmDeleteDevice(cameraId, uuid);
            XmLog.info("AAAAAEEEEE", "xmDeleteDevice thread  done ");
            if (!bres) {
               listener.onErr(xmGetErrInfo());
            } else {
               listener.onSuc();
               // The per-camera managers go only after the listener has been told, so callbacks
               // run before this still see the old managers.
               infoManagers.remove(cameraId);
               talkManagers.remove(cameraId);
            }
            deleteDeviceTask = null;
         }
      });
      return true;
   }

   /**
    * Guarded by the same Ctrl_DeleteDevice permission as deleting the device itself; success only
    * logs and notifies, with no cache changes.
    */
   @Override
   public boolean xmDeleteShareDevice(final int cameraId, final int shareUserId, @NonNull final OnXmSimpleListener listener) {
      if (!xmCheckPermisson(XmPermissonAction.Ctrl_DeleteDevice, cameraId)) {
         listener.onErr(new XmErrInfo(142, 40002, ""));
         return false;
      }
      if (deleteShareTask != null && !deleteShareTask.isDone()) {
         listener.onErr(new XmErrInfo(142, 500001, "task already running"));
         return false;
      }

      deleteShareTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmDeleteShareDevice thread");
            boolean bres = sysApi.native_xmDeleteShareDevice(cameraId, shareUserId);
            if (!bres) {
               listener.onErr(xmGetErrInfo());
            } else {
               logCallback.log("@xmDeleteShareDevice suc cameraid:" + cameraId);
               listener.onSuc();
            }
            deleteShareTask = null;
         }
      });
      return true;
   }

   /**
    * Copies the credential fields before the worker starts and joins the credential's file name
    * with remotefile to form the source key: file name "abc" and remotefile "x.mp4" give
    * "abc/x.mp4". The native return value picks the outcome: 0 success, -2 error 60002, -3 error
    * 60001, anything else the native error info.
    */
   @Override
   public boolean xmDowncloudFile(final int cameraId, final XmCloudCredentialInfo credential, String remotefile, final String toFileName, final OnXmSimpleListener listener) {
      if (downloadTask != null && !downloadTask.isDone()) {
         listener.onErr(new XmErrInfo(144, 500001, "task already running"));
         return false;
      }

      final String host = credential.getHost();
      final String region = credential.getRegion();
      final String server = credential.getServer();
      final String bucketName = credential.getFileBucketName();
      final String sourcefailename = credential.getFileName() + "/" + remotefile;
      XmLog.debug("AAAAAEEEEExm_cloudfiledownload","bucketname:" + bucketName + "===sourcefailename:" + sourcefailename + "===savePath:" + toFileName + "===getAccess_key_id:"+credential.getAccess_key_id());
      downloadTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            int bres = sysApi.native_xmCloudDownload(cameraId, host, region, server, bucketName, sourcefailename, toFileName, credential.getAccess_key_id(),
                    credential.getSecret_access_key(), credential.getSession_token());
            if (bres == 0) {
               logCallback.log("===xmDowncloudFile=== success");
               if (listener != null) {
                  listener.onSuc();
               }
            } else if (bres == -2) {
               logCallback.log("===xmDowncloudFile=== errer:400");
               XmLog.info("AAAAAEEEEE", "===xmDowncloudFile=== errer:400");
               if (listener != null) {
                  listener.onErr(new XmErrInfo(188, 60002, "credential err!"));
               }
            } else if (bres == -3) {
               logCallback.log("===xmDowncloudFile=== errer:403,404");
               XmLog.info("AAAAAEEEEE", "===xmDowncloudFile=== errer:403,404");
               if (listener != null) {
                  listener.onErr(new XmErrInfo(188, 60001, "index file is not exist!"));
               }
            } else {
               logCallback.log("===xmDowncloudFile=== errer:-1");
               XmLog.info("AAAAAEEEEE", "===xmDowncloudFile=== errer:-1");
               if (listener != null) {
                  listener.onErr(xmGetErrInfo());
               }
            }
            downloadTask = null;
         }
      });
      return true;
   }

   /**
    * The found device is deep-cloned, so changes the caller makes never reach the cached entry;
    * unknown ids give null.
    */
   @Override
   public XmDevice xmFindDevice(int cameraId) {
      XmDevice dev = findDevice(cameraId);
      return (dev == null) ? null : dev.deepClone();
   }

   /**
    * Built on first use and reused after that; nothing resets it on logout.
    */
   @Override
   public IXmAccountManager xmGetAccountManager() {
      if (accountManager == null) {
         accountManager = new AccountManager();
      }
      return accountManager;
   }

   /**
    * Asks native code for the version of the app type configured through CoreConstants; one
    * request at a time.
    */
   @Override
   public boolean xmGetAppVersion(@NonNull final OnXmListener<XmAppVersion> listener) {
      if (appVersionTask != null && !appVersionTask.isDone()) {
         listener.onErr(new XmErrInfo(144, 500001, "task already running"));
         return false;
      }

      appVersionTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmGetAppVersion thread");
            int type = CoreConstants.appTypeId;
            if (CoreConstants.appTypeId == XmAppType.PELRELIO.value || CoreConstants.appTypeId != XmAppType.IPC360.value) {
            }
            XmAppVersion appVersion = sysApi.native_xmGetAppVersion(type);
            if (appVersion == null) {
               logCallback.log("xmGetAppVersion typeid: " + type + " err ");
               listener.onErr(xmGetErrInfo());
            } else {
               logCallback.log("xmGetAppVersion typeid: " + type + " version " + appVersion.getVersion());

               listener.onSuc(appVersion);
            }
            appVersionTask = null;
         }
      });
      return true;
   }

   /**
    * Both objects are built once and kept; BinderCore receives whatever appContext holds at the
    * first call, which is null before init has run.
    */
   @Override
   public IXmBinderManager xmGetBinderManager() {
      if (binderCore == null) {
         binderCore = new BinderCore(appContext);
      }
      if (binderManager == null) {
         binderManager = new XmBinderManager(binderCore);
      }
      return binderManager;
   }

   /**
    * Returns a clone so callers cannot change the logged-in account; null when nobody is logged
    * in.
    */
   @Override
   public XmAccount xmGetCurAccount() {
      return loginAccount == null ? null : (XmAccount) loginAccount.clone();
   }

   @Override
   public boolean xmGetDeviceByType(int devicetype, int locatedRegionId, OnXmListener<XmDevice> listener) {
      return false;
   }

   /**
    * With a cached list and a listener it answers at once with a copy and no network trip.
    * Otherwise it fetches from the network, stores the list as the cache, maps each device's type
    * from its para value against the provider's camera type table, and delivers a copy.
    */
   @Override
   public boolean xmGetDeviceList(@NonNull final OnXmListener<List<XmDevice>> listener) {
      if (deviceList != null && listener != null) {
         listener.onSuc(copyDeviceList(deviceList));
         return true;
      }
      if (deviceListTask != null && !deviceListTask.isDone()) {
         listener.onErr(new XmErrInfo(102, 500001, "task already running"));
         return false;
      }
      deviceListTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmGetDeviceList thread");
            List<XmDevice> devs = sysApi.native_xmGetDeviceListFromNet();
            if (devs == null) {
               logCallback.log("@xmGetDeviceList native_xmGetDeviceListFromNet devs == null errcode:" + xmGetErrInfo().errCode);
               listener.onErr(xmGetErrInfo());
            } else {
               logCallback.log("@xmGetDeviceList native_xmGetDeviceListFromNet size:" + devs.size());
               // The cache is assigned before the mapping loop, but the loop edits these same
               // objects, so the cache ends up holding the mapped types too.
               deviceList = devs;
               for (int i = 0; i < devs.size(); i++) {
                  XmLog.debug("Maped", "map begin!!!!");
                  CameraType[] mDevFeaturePara = netConfigProvider.getCameraTypes();
                  int devtype = NetConfigManager.mapDevType(mDevFeaturePara, devs.get(i).getmDevPara());
                  devs.get(i).setmDevType(devtype);
                  XmLog.debug("Maped", "name:" + devs.get(i).getmName() + " para:" + devs.get(i).getmDevPara() + " " + devs.get(i).getmDevType());
               }
               // A copy is delivered so listener edits cannot alter the cache just filled; if
               // copying fails the listener receives null.
               listener.onSuc(copyDeviceList(devs));
            }
            deviceListTask = null;
         }
      });
      return true;
   }

   /**
    * Needs Ctrl_Share permission on the camera. Usernames are decoded in place before the list
    * reaches the listener, matching the encoding applied at login and share time.
    */
   @Override
   public boolean xmGetDeviceSharedUsers(final int cameraId, @NonNull final OnXmListener<List<XmSharedUserInfo>> listener) {
      if (!xmCheckPermisson(XmPermissonAction.Ctrl_Share, cameraId)) {
         listener.onErr(new XmErrInfo(152, 40002, ""));
         return false;
      }
      if (sharedUsersTask != null && !sharedUsersTask.isDone()) {
         listener.onErr(new XmErrInfo(152, 500001, "task already running"));
         return false;
      }

      sharedUsersTask = RequestTask.submit(new Runnable() {

         @Override
         public void run() {
            ThreadUtils.setThreadName("xmGetDeviceSharedUsers thread");
            if (listener != null) {
               List<XmSharedUserInfo> xmSharedUserInfo = sysApi.native_xmGetDeviceSharedInfo(cameraId);
               if (xmSharedUserInfo == null) {
                  listener.onErr(xmGetErrInfo());
               } else {
                  for (XmSharedUserInfo info : xmSharedUserInfo) {
                     XmLog.info("AAAAA", info.getUsername() + "," + info.getUserid());
                     info.setUsername(AccountUtils.decodeUsername(info.getUsername()));
                  }
                  listener.onSuc(xmSharedUserInfo);
               }
               sharedUsersTask = null;
            }
         }
      });
      return true;
   }

   /**
    * One version query at a time across all cameras; a second camera's request made meanwhile gets
    * 500001.
    */
   @Override
   public boolean xmGetDeviceVersion(final int cameraId, @NonNull final OnXmListener<XmDeviceVersion> listener) {
      if (deviceVersionTask != null && !deviceVersionTask.isDone()) {
         listener.onErr(new XmErrInfo(145, 500001, "task already running"));
         return false;
      }

      deviceVersionTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmGetDeviceVersion thread");
            XmDeviceVersion deviceVersion = sysApi.native_xmGetDeviceVersion(cameraId);
            if (deviceVersion == null) {
               listener.onErr(xmGetErrInfo());
            } else {
               listener.onSuc(deviceVersion);
            }
            deviceVersionTask = null;
         }
      });
      return true;
   }

   /**
    * Every error path in this class calls this straight after the failing native call, so the
    * listener gets the error data native code holds at that moment.
    */
   @Override
   public XmErrInfo xmGetErrInfo() {
      return sysApi.native_getErrData();
   }

   /**
    * Built once and kept; init registers the LAN search listener through it.
    */
   @Override
   public IXmExtraBinderManager xmGetExtraBinderManager() {
      if (extraBinderManager == null) {
         extraBinderManager = new ExtraBinderManager();
      }

      return extraBinderManager;
   }

   @Override
   public IXmFilePlayCtrl xmGetFilePlayController() {
      return sysApi.native_xmGetFileplayController();
   }

   /**
    * One manager per camera id, built on demand and kept until logout, device delete or
    * reMoveInfoManager drops it.
    */
   @Override
   public IXmInfoManager xmGetInfoManager(int cameraId) {
      if (infoManagers.get(cameraId) == null) {
         CameraInfoManager infoMgr = new CameraInfoManager(cameraId);
         infoManagers.put(cameraId, infoMgr);
      }
      return infoManagers.get(cameraId);
   }

   /**
    * Resolves a fixed host name and lets NetTypeResolver classify the resulting address. A lookup
    * failure reports code 900001 with the exception message instead.
    */
   @Override
   public boolean xmGetLocalNetType(final OnXmListener<XmNetTypeInfo> listener) {
      if (localNetTask != null && !localNetTask.isDone()) {
         listener.onErr(new XmErrInfo(184, 500001, "task already running"));
         return false;
      }

      localNetTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmGetLocalNetType thread");
            String ipAddress = "";
            try {
               ipAddress = InetAddress.getByName("nettype-probe.example").getHostAddress();
            } catch (UnknownHostException e) {
               e.printStackTrace();
               // The future is cleared on this early return as well, otherwise a later call would
               // keep seeing a done future rather than null, which the guard also accepts.
               listener.onErr(new XmErrInfo(184, 900001, e.getLocalizedMessage()));
               localNetTask = null;
               return;
            }
            int netType = NetTypeResolver.resolve(ipAddress);
            listener.onSuc(new XmNetTypeInfo(netType));
            localNetTask = null;
         }
      });
      return true;
   }

   @Override
   public LogConfigurable xmGetLoggerConfiger() {
      return logConfigurable;
   }

   @Override
   public String xmGetMgrIp() {
      return mgrIp;
   }


   /**
    * Queries are never refused: while one runs, the new one is chained behind it; if chain returns
    * null, or nothing is running, the task is submitted on its own. The result is always true.
    */
   @Override
   public boolean xmGetOnlineState(int connectId, OnXmSimpleListener listener) {
      synchronized (onlineLock) {
         OnlineStateTask task = new OnlineStateTask(listener, connectId);
         if (onlineTask != null && !onlineTask.isDone()) {
            onlineTask = onlineTask.chain(task);
            if (onlineTask != null) {
               return true;
            }
         }
         onlineTask = RequestTask.submit(task);
      }
      return true;
   }

   /**
    * Each call attaches this system to the controller native code returns before handing it out.
    */
   @Override
   public IXmPTZPlayCtrl xmGetPTZPlayController() {
      XmPTZPlayController ctrl = sysApi.native_xmGetPTZPlayController();
      ctrl.attachSystem(this);
      return ctrl;
   }

   @Override
   public IXmPlaybackCameraCtrl xmGetPlaybackController() {
      return sysApi.native_xmGetPlaybackController();
   }

   @Override
   public IXmRealplayCameraCtrl xmGetRealplayController() {
      return sysApi.native_xmGetRealplayController();
   }

   /**
    * The worker first asks the camera for its version, then fetches the remote file list for the
    * time range in both the success and the error callback, so a version failure never stops the
    * listing. The version string itself is not used.
    */
   @Override
   public boolean xmGetRemoteDeviceListFromNet(final int cameraId, final Time startTime, final Time endTime, @NonNull final OnXmListener<List<XmRemoteFile>> listener) {
      synchronized (remoteListLock) {
         if (remoteFileTask != null && !remoteFileTask.isDone()) {
            listener.onErr(new XmErrInfo(101, 500001, "task already running"));
            return false;
         }
         if (!xmCheckPermisson(XmPermissonAction.Ctrl_SearchRemoteFile, cameraId)) {
            listener.onErr(new XmErrInfo(109, 40002, ""));
            return false;
         }

         remoteFileTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
               ThreadUtils.setThreadName("xmGetRemoteDeviceListFromNet thread");
               xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener<String>() {
                  @Override
                  public void onSuc(String cameraVersion) {
                     Log.d("XmTimeLineFragment ", "xmGetWifi onSuc: cameraId:" + cameraId + ":startTime:" + startTime + ":endTime:" + endTime);


                     List<XmRemoteFile> files;
                     files = sysApi.native_xmGetRemoteFiles(cameraId, startTime, endTime, false);
                     Log.d("XmTimeLineFragment ", "xmGetWifi onSuc:=========2XmRemoteFile: " + files);
                     if (listener == null) {
                        return;
                     }
                     if (files == null) {
                        listener.onErr(xmGetErrInfo());
                     } else {
                        listener.onSuc(files);
                     }
                  }

                  @Override
                  public void onErr(XmErrInfo err) {
                     // Same fetch as the success branch; the version error is dropped and only the
                     // file listing's result reaches the caller.
                     List<XmRemoteFile> files = sysApi.native_xmGetRemoteFiles(cameraId, startTime, endTime, false);
                     if (listener == null) {
                        return;
                     }
                     if (files == null) {
                        listener.onErr(xmGetErrInfo());
                     } else {
                        listener.onSuc(files);
                     }
                  }
               });
               // Reached once xmGetCameraVersion returns, which clears the guard whatever state
               // the file listing inside the callbacks is in.
               remoteFileTask = null;
            }
         });
         return true;
      }
   }

   @Override
   public String xmGetSDKVersion() {
      return "1.10.2";
   }

   @Override
   public int xmGetSDKVersionCode() {
      return 10;
   }

   @Override
   public String xmGetServerCode() {
      return serverCode;
   }

   @Override
   public int xmGetServercodeConfigType() {
      return serverCodeConfigType;
   }

   @Override
   public IXmSysEventDistributor xmGetSysEventDistributor() {
      return eventDistributor;
   }

   @Override
   public IXmTalkManager xmGetTalkManager(int cameraId) {
      if (talkManagers.get(cameraId) == null) {
         TalkManager mgr = new TalkManager(cameraId);
         talkManagers.put(cameraId, mgr);
      }
      return talkManagers.get(cameraId);
   }

   @Override
   public String xmGetUserLoginCountry() {
      return userCountryCode;
   }

   /**
    * An empty server code with bCountryCode true makes init derive the server code from the
    * country code.
    */
   @Override
   public boolean xmInit(final Context context, final String countryCode, final OnXmSimpleListener listener) {
      return initInternal(context, countryCode, "", true, listener);
   }


   /**
    * The given server code is used as is, and the country code is only recorded.
    */
   @Override
   public boolean xmInitWithServerCodeAndCountryCode(final Context context, final String serverCode, final String countryCode, final OnXmSimpleListener listener) {
      return initInternal(context, countryCode, serverCode, false, listener);
   }

   /**
    * Returns at once if already initialized and refuses a second call while init runs. It then
    * checks manifest metadata, takes initSemaphore on the caller thread and submits a worker that
    * resolves server code and manager IP, runs native init, and gives the permit back on every
    * path. The return value only says the work was started.
    */
   public boolean initInternal(final Context context, final String countryCode, final String serverCode, final boolean bCountryCode, final OnXmSimpleListener listener) {

      boolean bres = true;
      XmLog.info("AAAAAAAAAA", "=====xmInit=====");
      // Read without the permit, so a call racing a finishing init can fall through to the checks
      // below; the second initialized check after acquiring covers that case.
      if (initialized) {
         XmLog.info("AAAAAAAAAA", "=====xmInit=====");
         if (listener != null) {
            listener.onSuc();
         }
         return bres;
      }
      XmLog.info("AAAAAAAAAA", "=====xmInit=====");
      if (initTask != null && !initTask.isDone()) {
         XmLog.info("AAAAAAAAAA", "=====xmInit=====");
         if (listener != null) {
            listener.onErr(new XmErrInfo(100, 500001, "task already running"));
         }
         return false;
      }

      XmLog.info("AAAAAAAAAA", "=====xmInit=====");
      appContext = context.getApplicationContext();
      CoreConstants.load(appContext);
      // Missing or bad metadata fails with 500005 before anything is registered or locked.
      if (!CoreConstants.hasValidMetaData(appContext)) {
         if (listener != null) {
            listener.onErr(new XmErrInfo(100, 500005, "Please give correct  meta-data[ XM_OS_TYPE_ID_KEY,XM_OS_TYPE_PREFIX_KEY etc. ] in AndroidMenifest.xml at application node!!!"));
         }
         Log.e("XmSDKWarn", "Please give correct  meta-data[ XM_OS_TYPE_ID_KEY,XM_OS_TYPE_PREFIX_KEY etc. ] in AndroidMenifest.xml at application node!!!");
         logCallback.log("Please give correct  meta-data[ XM_OS_TYPE_ID_KEY,XM_OS_TYPE_PREFIX_KEY etc. ] in AndroidMenifest.xml at application node!!!");
         return false;
      }
      logCallback.log("@xmInit AppTypePrefixKey:PW_CONFIG_SDK_IDENTIFIER_STRING AppTypeId:" + CoreConstants.appTypeId);
      if (handler != null) {
         handler = new Handler(appContext.getMainLooper());
      }
      // Each call that gets this far registers a new listener instance, so repeated init attempts
      // add more than one.
      eventDistributor.registerOnMgrDisconnectListener(new MgrDisconnectListener());

      try {
         // From here until the worker releases it, waitForInit and isInited block.
         initSemaphore.acquire();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Another init may have finished while this thread waited for the permit, so the flag is
      // checked again and the permit handed back.
      if (initialized) {
         initSemaphore.release();
         if (listener != null) {
            listener.onSuc();
         }
         return true;
      }

      initTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmInit thread");
            try {
               logCallback.log("@xmInit,begin appversion:{} appname:{} pkgname:{} processname:{}　countrycode:{} servercode:{}", AppInfoUtils.getAppVersion(context), AppInfoUtils.getAppName(context), AppInfoUtils.getPackageName(context),
                       AppInfoUtils.getProcessName(context), countryCode, serverCode);
               netConfigProvider.init(context, countryCode);
               CameraType[] deviceTypes = null;
               try {
                  // A failing camera type lookup is only logged; init goes on without the table.
                  deviceTypes = netConfigProvider.getCameraTypes();
               } catch (Exception e) {
                  e.printStackTrace();
               }
               if (deviceTypes == null) {
                  logCallback.log("@xmInit,get device type map error----");
               }
               logCallback.log("@xmInit,getDevTypeMap over bCountryCode:{}", bCountryCode);
               String newServerCode;
               // In country code mode the country is stored only when a server code came back; in
               // server code mode the caller's country code is stored unconditionally.
               if (bCountryCode) {
                  try {
                     //get server code if it is parse by country code
                     newServerCode = netConfigProvider.getServerCode();
                  } catch (Exception e) {
                     e.printStackTrace();
                     newServerCode = "";
                  }

                  if (!TextUtils.isEmpty(newServerCode)) {
                     userCountryCode = countryCode;
                  }
                  logCallback.log("@xmInit,the parsed servercode is:{},contrycode is:{}　", newServerCode, countryCode);
               } else {
                  newServerCode = serverCode;
                  userCountryCode = countryCode;
                  logCallback.log("@xmInit,login with servercode:{}", countryCode);
               }
               String mgrIp = null;
               // No IP lookup is tried without a server code, leaving mgrIp null.
               if (!TextUtils.isEmpty(newServerCode)) {
                  //get mgrip if serve code is correct
                  try {
                     mgrIp = netConfigProvider.getServerIp(newServerCode);
                  } catch (Exception e) {
                     e.printStackTrace();
                     mgrIp = "";
                  }
               }
               // The shared server fields change only when an IP resolved, so a failed resolution
               // keeps the previous values.
               if (!TextUtils.isEmpty(mgrIp)) {
                  DeviceManager.this.serverCode = newServerCode;
                  serverCodeConfigType = 1;
                  DeviceManager.this.mgrIp = mgrIp;
               }
               // Either value empty ends init with 30001; initialized stays false and the permit
               // goes back so waiters wake.
               if (TextUtils.isEmpty(mgrIp) || TextUtils.isEmpty(newServerCode)) {
                  if (listener != null) {
                     listener.onErr(new XmErrInfo(100, 30001, "parse login ip err"));
                  }
                  initSemaphore.release();
                  return;
               }

               boolean bres = false;


               final XmSysDataDef.XmInitInfo xmInitInfo = new XmSysDataDef.XmInitInfo();
               xmInitInfo.DevModels = netConfigProvider.getModelMappings();
               XmLog.debug("INit", "----DevModels--- "+ xmInitInfo.DevModels[0]);

               LoginTracker.updateAction(ActionType.Init, new LogParam("servercode", DeviceManager.this.serverCode), new LogParam("mgrip", mgrIp));

               xmInitInfo.MgrIp = mgrIp;
               xmInitInfo.mAppContext = context;
               xmInitInfo.ppi = appContext.getResources().getDisplayMetrics().densityDpi;
               // True only for the two app types compared here.
               xmInitInfo.isPieces = (CoreConstants.appTypeId == XmAppType.PELRELIO.value || CoreConstants.appTypeId == XmAppType.PELRELIO_COMPAT.value);
               xmInitInfo.useIpv6 = false;

               final AtomicBoolean actionSuc = new AtomicBoolean(false);
               // Native init runs on its own thread while this worker waits in join; the
               // AtomicBoolean carries the result back across threads.
               Thread initThread = new Thread() {
                  @Override
                  public void run() {
                     super.run();
                     actionSuc.set(sysApi.native_xmInit(xmInitInfo));
                  }
               };
               initThread.start();
               try {
                  initThread.join();
               } catch (Exception e) {
                  e.printStackTrace();
               }
               bres = actionSuc.get();


               // The steps after this run on both outcomes; only the onSuc call and the
               // initialized flag depend on the native result.
               if (bres) {
                  logCallback.log("@xmInit,suc mgrip:{} sdkversion:{} sdkversioncode:{} apptypeid:{} appprefix:{}", xmInitInfo.MgrIp, xmGetSDKVersion(), xmGetSDKVersionCode(), CoreConstants.appTypeId,
                          CoreConstants.appTypePrefix);
                  initialized = true;
               } else {
                  if (listener != null) {
                     listener.onErr(xmGetErrInfo());
                  }
                  initialized = false;
               }
               if (sessionHelper == null) {
                  sessionHelper = new SessionHelper(appContext);
               }
               // The permit is given back before the listener is told, so a listener that logs in
               // from onSuc does not wait on waitForInit.
               initSemaphore.release();
               initTask = null;
               if (initialized && listener != null) {
                  listener.onSuc();
               }
               logCallback.log("@xmInit,end");
               // Pano data and event listeners are set up after the caller has already heard
               // success, so for a short while the caller may act before they are in place.
               loadPanoExes();
               eventDistributor.registerOnDevAddListener(eventHandler);
               eventDistributor.registerOnDevRenameListener(eventHandler);
               eventDistributor.registerOnDevDeleteListener(eventHandler);
               xmGetExtraBinderManager().xmAddLanSearchListener(lanSearchListener);

            } catch (Exception exception) {
               exception.printStackTrace();
               initSemaphore.release();
               logCallback.log("@xmInit,Exception " + exception.toString());
               if (listener != null) {
                  listener.onErr(xmGetErrInfo());
               }
               initTask = null;
            }
         }
      });
      // Runs on the caller thread right after submitting, without waiting for the worker.
      ContextInitializer.init(appContext);
      return true;
   }

   /**
    * Does nothing when already connected and refuses a second sign-in while one runs. The worker
    * connects with a default XmMgrBaseConnect; the connected flag, listener notification and
    * clearing of mgrSigninTask all sit inside the listener != null check, so passing null leaves
    * them undone.
    */
   boolean mgrSignin(final OnXmSimpleListener listener) {
      boolean bres = true;
      if (!mgrConnected) {
         if (mgrSigninTask != null && !mgrSigninTask.isDone()) {
            if (listener != null) {
               listener.onErr(new XmErrInfo(105, 500001, "task already running"));
            }
            bres = false;
         } else {
            mgrSigninTask = RequestTask.postTask(new Runnable() {
               @Override
               public void run() {
                  ThreadUtils.setThreadName("xmMgrSignin thread");
                  boolean connected = sysApi.native_SetMgrConnect(new XmMgrBaseConnect());
                  logCallback.log("@xmMgrSignin==bres:" + connected);
                  if (listener != null) {
                     if (connected) {
                        mgrConnected = true;
                        synchronized (connectLock) {
                           for (OnXmMgrConnectStateChangeListener lis : mgrConnectListeners) {
                              lis.onChange(mgrConnected);
                           }
                        }
                        listener.onSuc();
                     } else {
                        listener.onErr(xmGetErrInfo());
                     }
                     mgrSigninTask = null;
                  }
               }
            });
         }
      }
      return bres;
   }

   /**
    * The first non-null table from the provider is cached and handed to native code once; a null
    * result is not cached, so each call retries until one succeeds.
    */
   @Override
   public XmPanoEx[] loadPanoExes() {
      synchronized (panoLock) {
         if (panoExes != null) {
            return panoExes;
         }
         panoExes = netConfigProvider.getPanoExes();
         if (panoExes != null) {
            logCallback.log("---------PanoEx get SUC----------");
            sysApi.native_xmPanoExInit(panoExes);
            XmLog.info("AAAAAEEEEE", "");
         } else {
            logCallback.log("---------PanoEx get FAI----------");
         }
      }
      return panoExes;
   }

   /**
    * Only a successful native disconnect clears the flag and tells every registered listener
    * false; a failure leaves state and listeners untouched.
    */
   boolean disconnectMgr() {
      XmLog.debug("MgrDisconn", "===xmMgrDisconnect1==");
      boolean bres = sysApi.native_xmDisconnectMgr();
      logCallback.log("@xmMgrDisconnect==bres:" + bres);
      XmLog.debug("MgrDisconn", "===native_xmDisconnectMgr after== " + bres);
      if (bres) {
         mgrConnected = false;
         synchronized (connectLock) {
            XmLog.debug("MgrDisconn", "===lischange.onChange before==");
            for (OnXmMgrConnectStateChangeListener lis : mgrConnectListeners) {
               XmLog.debug("MgrDisconn", "===xmMgrDisconnect3==" + lis);
               lis.onChange(false);
            }
         }
         XmLog.debug("MgrDisconn", "===lischange.onChange after==");
      }
      return bres;
   }

   /**
    * Waits without a timeout for any running init to give the permit back, then reads the flag, so
    * the answer reflects a finished init rather than one in flight.
    */
   @Override
   public boolean isInited() {
      try {
         initSemaphore.acquire();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         initSemaphore.release();
      }

      return initialized;
   }

   @Override
   public boolean isXmMgrConnected() {
      return mgrConnected;
   }

   @Override
   public List<XmCloudInfo> parseCloudFileByIndex(String filePath, long cardid, long userID) {
      return sysApi.native_xmParseCloudInfo(filePath, cardid, userID);
   }

   @Override
   public void reMoveInfoManager(int cameID) {
      if (infoManagers.get(cameID) != null) {
         infoManagers.remove(cameID);
      }
   }

   /**
    * The new listener is told the current state straight away, outside the lock, so it does not
    * need to wait for the next change.
    */
   @Override
   public void registerOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener lis) {
      if (lis != null) {
         synchronized (connectLock) {
            mgrConnectListeners.add(lis);
         }
         lis.onChange(mgrConnected);
      }
   }

   /**
    * Removal uses the listener's equals; a listener never registered is simply not found.
    */
   @Override
   public void unregisterOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener lis) {
      try {
         synchronized (connectLock) {
            mgrConnectListeners.remove(lis);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * A local account already in place is returned as is and a remote one throws. Otherwise, after
    * waiting for init, a fresh local account is created with no network call, no device fetch and
    * no permit, passed to the listener, and announced as event 20017 carrying its username.
    */
   @Override
   public boolean xmLocalLogin(OnXmListener<XmAccount> listener) throws NotInitException, InitTimeoutException, AccountLoggedInException {
      // The account check is synchronized, but the assignment further down is not, so this lock
      // alone does not stop two callers from both creating a local account.
      synchronized (this) {
         if (loginAccount != null) {
            if (!loginAccount.isLocal()) {
               throw new AccountLoggedInException("xmLocalLogin please logout curAccount!");
            }
            listener.onSuc(loginAccount);
            return true;
         }
      }

      waitForInit(1000);
      if (!initialized) {
      }

      if (checkInitialized()) {

         XmAccount account = new XmAccount("_local_", "<local>", 3, 0, 0);
         account.setDemo(false);
         account.setLocal(true);
         loginAccount = account;
         listener.onSuc(loginAccount);
         XmSysEventDistributor dis = (XmSysEventDistributor) xmGetSysEventDistributor();
         XmSysEventDistributor.EventInfo event = new XmSysEventDistributor.EventInfo();
         event.eventId = 20017;
         event.eventData = account.getmUsername();
         dis.dispatch(event);
      }
      return true;
   }

   /**
    * Ordinary login goes through the token path with a fixed token string and token type 1.
    */
   @Override
   public boolean xmLogin(String username, String password, @NonNull final OnXmListener<XmAccount> listener) throws NotInitException, InitTimeoutException, AccountLoggedInException {
      return xmAmazonLogin(username, password, "nouseamozon", 1, listener);
   }

   /**
    * Unlike the other logins it does not check for an account already in place. The permit is
    * taken on the caller thread before submitting; on success fetchDevicesAfterLogin releases it,
    * and every failure path here releases it itself.
    */
   @Override
   public boolean xmLoginDemo(final OnXmListener<XmAccount> listener) throws NotInitException, InitTimeoutException {
      waitForInit(1000);
      if (checkInitialized()) {
         if (demoLoginTask != null && !demoLoginTask.isDone()) {
            listener.onErr(new XmErrInfo(146, 500001, "task already running"));
            return false;
         }
         try {
            relocateSemaphore.acquire();
         } catch (Exception e) {
            e.printStackTrace();
         }

         demoLoginTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
               ThreadUtils.setThreadName("xmLoginDemo thread");
               try {
                  logCallback.log("@xmLoginDemo begin login");
                  loginAccount = sysApi.native_xmLoginDemoAccount(1);
                  if (loginAccount != null) {
                     fetchDevicesAfterLogin(listener, loginAccount);
                  } else {
                     XmErrInfo errInfo = xmGetErrInfo();
                     listener.onErr(errInfo);
                     relocateSemaphore.release();
                     logCallback.log("@xmLoginDemo xmLoginDemo err id:{} code:{} describe:{}", Long.valueOf(errInfo.errId), Long.valueOf(errInfo.errCode), errInfo.discribe);
                  }
               } catch (Exception e) {
                  logCallback.log("@xmLoginDemo exception");
                  relocateSemaphore.release();
               }
               demoLoginTask = null;
            }
         });
      }

      return true;
   }

   /**
    * A local account is ended by dispatching event 20018 instead of a native logout. Both paths
    * then drop the per-camera managers, clear stored security passwords on all four controllers
    * and in SecurityPswStore, drop the cached device list and account, and tell listeners the
    * manager is disconnected. It always returns true.
    */
   @Override
   public boolean xmLogout() {
      logCallback.log("@xmLogout  begin");
      if (sessionHelper != null) {
         sessionHelper.onLogout();
      }
      if (loginAccount != null && loginAccount.isLocal()) {
         logCallback.log("@xmLogout mLoginedAccount.isLocal==");
         XmSysEventDistributor dis = (XmSysEventDistributor) xmGetSysEventDistributor();
         XmSysEventDistributor.EventInfo event = new XmSysEventDistributor.EventInfo();
         event.eventId = 20018;
         event.eventData = loginAccount.getmUsername();
         dis.dispatch(event);
      } else {
         sysApi.native_xmLogout();
      }
      //clear trans manager
      talkManagers.clear();
      //clear info manager
      infoManagers.clear();
      xmGetFilePlayController().clearSecurityPsw();
      xmGetPlaybackController().clearSecurityPsw();
      xmGetRealplayController().clearSecurityPsw();
      // Getting the PTZ controller also attaches this system to it, as xmGetPTZPlayController does
      // on every call.
      xmGetPTZPlayController().clearSecurityPsw();

      SecurityPswStore.clear();

      // Dropping the cache makes the next xmGetDeviceList fetch from the network.
      deviceList = null;
      loginAccount = null;
      mgrConnected = false;
      synchronized (connectLock) {
         for (OnXmMgrConnectStateChangeListener lisnner : mgrConnectListeners) {
            lisnner.onChange(mgrConnected);
         }
      }
      logCallback.log("@xmLogout logout over");
      return true;
   }

   /**
    * Only returns true without touching the connection; disconnectMgr is what actually
    * disconnects, and server switching and relocation call this one.
    */
   @Override
   @Deprecated
   public boolean xmMgrDisconnect() {
      return true;
   }

   /**
    * Reports success to the listener at once without connecting; the listener must not be null.
    */
   @Override
   @Deprecated
   public boolean xmMgrSignin(OnXmSimpleListener listener) {
      listener.onSuc();
      return true;
   }

   /**
    * One parse at a time; the alarm file list comes straight from native code without caching.
    */
   @Override
   public boolean xmParseAllNetTfIndexFile(final XmAllNetTfIndexFile file, final OnXmListener<List<XmAlarmFile>> listener) {
      if (allNetTfTask != null && !allNetTfTask.isDone()) {
         listener.onErr(new XmErrInfo(101, 500001, "task already running"));
         return false;
      }

      allNetTfTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmParseAllNetTfIndexFile thread");
            List<XmAlarmFile> alarmFiles = sysApi.native_xmParseAllNetTfIndexFile(file);
            if (alarmFiles != null) {
               listener.onSuc(alarmFiles);
            } else {
               listener.onErr(xmGetErrInfo());
            }
            allNetTfTask = null;
         }
      });
      return true;
   }

   /**
    * An empty country code fails at once with a default error object. Otherwise the worker
    * re-inits the same shared netConfigProvider for this country before asking for its server
    * code, and there is no in-flight guard, so overlapping calls each re-init it.
    */
   @Override
   public boolean xmParseCountryCodeToServerCode(final Context context, final String countryCode, final OnXmListener<String> listener) {
      if (TextUtils.isEmpty(countryCode)) {
         listener.onErr(new XmErrInfo());
         return false;
      }
      RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmParseCountryCodeToServerCode thread");
            netConfigProvider.init(context, countryCode);
            String servercode = netConfigProvider.getServerCode();
            logCallback.log("@xmParseCountryCodeToServerCode,countrycode:{} parse servercode:{}----", countryCode, servercode);
            if (TextUtils.isEmpty(servercode)) {
               listener.onErr(new XmErrInfo());
            } else {
               listener.onSuc((String) servercode);
            }
         }
      });
      return true;
   }

   /**
    * Refuses while a relocation runs or before init, then takes the permit on the caller thread.
    * The worker re-inits the provider for the new country, resolves server code and IP, stores
    * them as type 3, logs out and repoints native code at the new manager IP. Every path releases
    * the permit.
    */
   @Override
   public boolean xmReLocateCountry(final String countryCode, final OnXmListener<String> listener) {
      if (reLocateTask != null && !reLocateTask.isDone()) {
         if (listener != null) {
            listener.onErr(new XmErrInfo(-100, 500001, "task already running"));
         }
         return false;
      }
      if (!initialized) {
         if (listener != null) {
            listener.onErr(new XmErrInfo(-100, 500002, "SYS NOT INIT"));
         }
         return false;
      }
      try {
         relocateSemaphore.acquire();
      } catch (Exception e) {
         e.printStackTrace();
      }
      logCallback.log("@xmReLocateCountry begin ReLocate countryCode:" + countryCode);
      reLocateTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmReLocateCountry thread");

            try {
               netConfigProvider.init(appContext, countryCode);
               String servercode = netConfigProvider.getServerCode();
               String mgrIp = null;
               if (!TextUtils.isEmpty(servercode)) {
                  mgrIp = netConfigProvider.getServerIp(servercode);
                  XmLog.info("xmsystem", "xmReLocateCountry mgrIp" + mgrIp);
               }
               // Either value empty fails with 30001 and leaves the shared server fields
               // unchanged, since they are assigned only below.
               if (TextUtils.isEmpty(servercode) || TextUtils.isEmpty(mgrIp)) {
                  if (listener != null) {
                     listener.onErr(new XmErrInfo(-100, 30001, "xmReLocateCountry parse login ip err"));
                  }
                  relocateSemaphore.release();
                  logCallback.log("@xmReLocateCountry parse login ip err");
                  return;
               }

               logCallback.log("@xmReLocateCountry,the parsed servercode is:{},contrycode is:{},mgrip is:{},first login servercode is:{}", servercode, countryCode, mgrIp, serverCode);
               // The fields are set before logout, which does not touch them, so they already hold
               // the new server whatever the native reconfigure returns.
               serverCode = servercode;
               serverCodeConfigType = 3;
               DeviceManager.this.mgrIp = mgrIp;
               userCountryCode = countryCode;
               boolean bres = false;
               XmLog.debug("MgrDisconn", "===native_xmReConfigMgrIp------==");
               xmMgrDisconnect();
               logCallback.log("@xmReLocateCountry xmMgrDisconnect over");
               if (loginAccount != null) {
                  xmLogout();
               }
               logCallback.log("@xmReLocateCountry xmLogout over");
               bres = sysApi.native_xmReConfigMgrIp(mgrIp);
               logCallback.log("@xmReLocateCountry native_xmReConfigMgrIp over bres:{}", Boolean.valueOf(bres));
               if (!bres) {
                  listener.onErr(xmGetErrInfo());
               } else {
                  listener.onSuc(serverCode);
               }

               relocateSemaphore.release();
               logCallback.log("@xmReLocateCountry over");
            } catch (Exception ex) {
               logCallback.log("@xmReLocateCountry Exception " + ex.toString());
               relocateSemaphore.release();
               listener.onErr(xmGetErrInfo());
            }
            reLocateTask = null;
         }
      });
      return true;
   }


   /**
    * Unlike xmGetDeviceList this always fetches from the network and replaces the cache. When the
    * manager is not connected a sign-in is started first, but the fetch is submitted right away
    * without waiting for it.
    */
   @Override
   public boolean xmRefreshDeviceList(@NonNull final OnXmListener<List<XmDevice>> listener) {
      if (refreshListTask != null && !refreshListTask.isDone()) {
         listener.onErr(new XmErrInfo(102, 500001, "task already running"));
         return false;
      }

      if (!isXmMgrConnected()) {
         // A non-null listener is passed because mgrSignin updates the connected flag and notifies
         // listeners only when one is given.
         mgrSignin(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
               //nothing
            }

            @Override
            public void onSuc() {
               //nothing
            }
         });
      }
      refreshListTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmRefreshDeviceList thread");
            List<XmDevice> devs = sysApi.native_xmGetDeviceListFromNet();
            if (devs == null) {
               logCallback.log("@xmRefreshDeviceList native_xmGetDeviceListFromNet devs == null errcode:" + xmGetErrInfo().errCode);
               logCallback.log("===AAAAA=== xmRefreshDeviceList ONERR!");
               listener.onErr(xmGetErrInfo());
            } else {
               logCallback.log("@xmRefreshDeviceList native_xmGetDeviceListFromNet size:" + devs.size());
               // The old cache is replaced whole, so devices gone from the server disappear here;
               // type mapping then runs on these same objects.
               deviceList = devs;
               for (int i = 0; i < devs.size(); i++) {
                  logCallback.log("===AAAAA=== xmRefreshDeviceList onSuc! size:" + devs.size() + ", cameraId:" + devs.get(i).getmCameraId() + ",uuid:" + devs.get(i).getmUuid());
                  CameraType[] mDevFeaturePara = netConfigProvider.getCameraTypes();
                  int devtype = NetConfigManager.mapDevType(mDevFeaturePara, devs.get(i).getmDevPara());
                  devs.get(i).setmDevType(devtype);
                  XmLog.debug("Maped", "name:" + devs.get(i).getmName() + " para:" + devs.get(i).getmDevPara() + " " + devs.get(i).getmDevType());
               }
               listener.onSuc(copyDeviceList(devs));
            }
            refreshListTask = null;
         }
      });
      return true;
   }

   /**
    * Uses the same sign-in step as the full refresh, but the brief list is neither cached nor
    * copied; the listener gets native code's list as is.
    */
   @Override
   public boolean xmRefreshDeviceListBrief(final String uuid, @NonNull final OnXmListener<List<XmDeviceBriefInfo>> listener) {
      if (briefListTask != null && !briefListTask.isDone()) {
         listener.onErr(new XmErrInfo(102, 500001, "task already running"));
         return false;
      }

      if (!isXmMgrConnected()) {
         mgrSignin(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
               //nothing
            }

            @Override
            public void onSuc() {
               //nothing
            }
         });
      }
      briefListTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmRefreshDeviceListBrief thread");
            List<XmDeviceBriefInfo> devs = sysApi.native_xmGetDeviceListFromNetBrief(uuid);
            if (devs != null) {
               listener.onSuc(devs);
            } else {
               listener.onErr(xmGetErrInfo());
            }
            briefListTask = null;
         }
      });
      return true;
   }

   @Override
   public boolean xmSearchRemoteIndexFile(final int cameraId, final XmShmTime xmShmTime, final String filePath, final OnXmSimpleListener listener) {
      if (indexFileTask != null && !indexFileTask.isDone()) {
         listener.onErr(new XmErrInfo(101, 500001, "task already running"));
         return false;
      }
      if (!xmCheckPermisson(XmPermissonAction.Ctrl_SearchRemoteFile, cameraId)) {
         listener.onErr(new XmErrInfo(109, 40002, ""));
         return false;
      }

      indexFileTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmSearchRemoteIndexFile thread");
            XmLog.info("AAAAAEEEEE", "indexPath:" + filePath);
            boolean filepath = sysApi.native_xmSearchRemoteIndexFile(cameraId, xmShmTime, filePath);
            if (filepath) {
               listener.onSuc();
            } else {
               listener.onErr(xmGetErrInfo());
            }
            indexFileTask = null;
         }
      });
      return true;
   }

   /**
    * 连接mgr
    */
   @Override
   public boolean xmSetMgrConnect(final XmMgrBaseConnect connect, final OnXmSimpleListener listener) {
      // No in-flight guard: each call posts a new task. Success marks the manager connected and
      // tells every registered listener; failure reports a fixed error built here rather than
      // native error data. The listener must not be null.
      setMgrConnectTask = RequestTask.postTask(new Runnable() {
         @Override
         public void run() {

            logCallback.log("@xmSetMgrConnect  begin");
            XmLog.debug("XmMgrBaseConnect", "conn ip:" + connect.getIp() + " port:" + connect.getPort() + " type:" + connect.getType());
            boolean bres = sysApi.native_SetMgrConnect(connect);
            XmLog.debug("XmMgrBaseConnect", "==native_SetMgrConnect after==");
            if (bres) {
               mgrConnected = true;
               synchronized (connectLock) {
                  for (OnXmMgrConnectStateChangeListener listener1 : mgrConnectListeners) {
                     XmLog.info("AAAAAEEEEE", "xmSetMgrConnect=====mMgrConnectLis=====" + mgrConnected);
                     listener1.onChange(mgrConnected);
                  }
               }
               listener.onSuc();
            } else {
               listener.onErr(new XmErrInfo(0, 1, "native_SetMgrConnect ERROR!"));
            }
         }
      });
      return true;
   }

   /**
    * Needs Ctrl_Share permission on the camera. The worker sends the current account's encoded
    * username and password together with the encoded target user; a null share id from native code
    * becomes an error.
    */
   @Override
   public boolean xmShareDevice(final int cameraId, final String uuid, final String toUser, @NonNull final OnXmListener<Integer> listener) {
      if (!xmCheckPermisson(XmPermissonAction.Ctrl_Share, cameraId)) {
         listener.onErr(new XmErrInfo(141, 40002, ""));
         return false;
      }
      if (shareTask != null && !shareTask.isDone()) {
         listener.onErr(new XmErrInfo(141, 500001, "task already running"));
         return false;
      }
      XmLog.info("AAAAAAAAAA", "xmShareDevice   cameraId:" + cameraId + ",uuid:" + uuid);
      shareTask = RequestTask.submit(new Runnable() {
         @Override
         public void run() {
            ThreadUtils.setThreadName("xmShareDevice thread");
            XmLog.info("AAAAAAAAAA", "=====xmShareDevice=====1");
            logCallback.log("@xmShareDevice uuid:" + uuid + " to:" + AccountUtils.encodeUsername(toUser) + " from: " + AccountUtils.encodeUsername(xmGetCurAccount().getmUsername()));
            XmLog.info("AAAAAAAAAA", "=====xmShareDevice=====2:" + cameraId + "," + uuid + "," + AccountUtils.encodeUsername(
                    xmGetCurAccount().getmUsername() + "," + AccountUtils.encodeUsername(toUser)));
            // xmGetCurAccount is called anew for each argument and returns a fresh clone each
            // time, so it must still be logged in when the worker runs.
            Integer shareid = sysApi.native_xmShareDevice(cameraId, uuid, AccountUtils.encodeUsername(xmGetCurAccount().getmUsername()),
                    xmGetCurAccount().getmPsw(), AccountUtils.encodeUsername(toUser));
            XmLog.info("AAAAAAAAAA", "=====xmShareDevice=====3");
            if (shareid == null) {
               XmLog.info("AAAAAAAAAA", "=====xmShareDevice=====OnErr");
               listener.onErr(xmGetErrInfo());
            } else {
               XmLog.info("AAAAAAAAAA", "=====xmShareDevice=====OnSuc");
               listener.onSuc(shareid);
            }
            shareTask = null;
         }
      });
      return true;
   }

   /**
    * Registered by each init attempt; on a native disconnect event it clears the flag and tells
    * every registered listener false.
    */
   private class MgrDisconnectListener implements XmSysEvent.OnMgrDisconnectListener {
      @Override
      public void onMgrDisconnect() {
         logCallback.log("@onMgrDisConnect==");
         mgrConnected = false;
         synchronized (connectLock) {
            for (OnXmMgrConnectStateChangeListener lisnner1 : mgrConnectListeners) {
               XmLog.info("AAAAAEEEEE", "XmOnMgrDisConnectListener=====mMgrConnectLis=====" + mgrConnected);
               lisnner1.onChange(mgrConnected);
            }
         }
      }
   }

   /**
    * One online-state query for a single camera, either submitted alone or chained behind the
    * running query by xmGetOnlineState.
    */
   private class OnlineStateTask implements Runnable {
      OnXmSimpleListener listener;
      int cameraId;

      OnlineStateTask(OnXmSimpleListener lis, int camId) {
         listener = lis;
         cameraId = camId;
      }

      /**
       * The result goes to the listener when one was given, and the reference is then dropped so
       * the task no longer holds the caller's listener after running.
       */
      @Override
      public void run() {
         ThreadUtils.setThreadName("xmGetOnlineState thread");
         if (!sysApi.native_xmGetOnlineState(cameraId)) {
            if (listener != null) {
               listener.onErr(xmGetErrInfo());
            }
         } else {
            if (listener != null) {
               listener.onSuc();
            }
         }
         listener = null;
      }
   }

   /**
    * Registered after init so native add, rename and delete events edit the cached device list in
    * place.
    */
   private class DeviceEventListener implements XmSysEvent.OnDevDeleteListener, XmSysEvent.OnDevAddListener, XmSysEvent.OnDevRenameListener {

      /**
       * findDevice may return a LAN-only device; remove then finds no equal entry in deviceList
       * and leaves the cache unchanged.
       */
      @Override
      public void onDevDelete(int cameraId) {
         XmDevice dev = findDevice(cameraId);
         if (dev != null) {
            deviceList.remove(dev);
         }
      }

      /**
       * 设备列表添加新设备
       */
      @Override
      public void onDevAdd(XmDevice dev) {
         //set current accerver code
         dev.setmServerCode(serverCode);
         // The device is stamped with the current server code, then added only if no cached device
         // has the same camera id, so a repeated event adds nothing. Either way its info manager,
         // created on demand, resets its cached states.
         synchronized (deviceList) {
            if (xmFindDevice(dev.getmCameraId()) == null) {
               deviceList.add(dev);
            }
            xmGetInfoManager(dev.getmCameraId()).xmResetCacheStates();
         }
      }

      //reset device name
      @Override
      public void onDevRename(XmRenameDev delDev) {
         // Renames the cached object in place; copies and clones handed out earlier keep the old
         // name.
         XmDevice dev = findDevice(delDev.getCameraId());
         if (dev != null) {
            dev.setmName(delDev.getNewName());
         }
      }
   }

}
