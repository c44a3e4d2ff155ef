// Stand-in for the far side of the native SDK: the maker's cloud server (accounts, verify codes, bound cameras,
// shares) and the cameras (settings, memory-card recordings and alarm pictures, LAN visibility, play locks), held
// in plain maps.
// Events go to the registered distributor from the stand-in's own thread, after the causing call has returned.
package com.nordaren.stub;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.helper.AccountUtils;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmIpcGuardInfo;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.model.XmTrackState;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.view.decoderView.stream.DecoderControl;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.service.XmPersistentMsgDealService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandIn {
    public static final String SERVER_CODE = "sh";
    public static final String DEMO_NAME = "demo@stand-in";
    public static final String SEED_FILE = "stubs/lan-cameras.txt";
    static final int LAN_PORT = 34567;
    static final int MAX_SHARES = 10;

    static final class Account {
        final String name;
        final int userId;
        String psw;
        String code;

        Account(String name, String psw, int userId) {
            this.name = name;
            this.psw = psw;
            this.userId = userId;
        }
    }

    static final class Camera {
        final int id;
        final String uuid;
        String devPara, name, version, lanIp, psw, ssid = "", offered, mac;
        boolean online, lan;
        int ownerId, encLevel, securityVersion = 1, signal;
        volatile boolean upgrading;
        Object lockedBy;
        final LinkedHashMap<Integer, Integer> shares = new LinkedHashMap<>();
        final HashMap<String, Object> settings = new HashMap<>();
        final List<long[]> recordings = new ArrayList<>();
        final List<String> alarmPictures = new ArrayList<>();

        Camera(int id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }
    }

    private static final StandIn INSTANCE = new StandIn();

    final HashMap<String, Account> accounts = new HashMap<>();
    final HashMap<String, Account> pending = new HashMap<>();
    final TreeMap<Integer, Camera> cameras = new TreeMap<>();
    final LinkedHashMap<String, Integer> cameraTypes = new LinkedHashMap<>();
    volatile IXmOnLanSearchDevListener lanListener;
    Account current;
    boolean inited, mgrConnected;
    volatile boolean lanSearching, wifiSending;
    String mgrIp, appVersion = "1.0.0";
    XmPanoEx[] pano;
    int nextUserId, nextCameraId, nextRecordId;
    private volatile XmErrInfo lastError = new XmErrInfo(0, 0, "");
    private volatile XmSysEventDistributor distributor;
    private volatile DecoderControl streamCb;
    private final Random random = new Random();
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "xm stand-in events");
        t.setDaemon(true);
        return t;
    });

    private StandIn() {
        reset();
    }

    public static StandIn get() {
        return INSTANCE;
    }

    /** Back to the seed: only the demo account, the seeded cameras, nobody logged in, no error. Init state stays. */
    public synchronized void reset() {
        accounts.clear();
        pending.clear();
        cameras.clear();
        cameraTypes.clear();
        lanListener = null;
        current = null;
        mgrConnected = false;
        lanSearching = false;
        nextUserId = 100;
        nextCameraId = 1000;
        lastError = new XmErrInfo(0, 0, "");
        Account demo = new Account(DEMO_NAME, "", ++nextUserId);
        accounts.put(demo.name, demo);
        try {
            for (String line : Files.readAllLines(seedFile().toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("type ")) {
                    String[] t = line.split(" ");
                    cameraTypes.put(t[1], Integer.parseInt(t[2]));
                    continue;
                }
                String[] f = line.trim().split("\\s{2,}");
                Camera c = newCamera(f[0], f[1], f[2], f[4]);
                c.online = f[5].equals("1");
                c.lanIp = f[3].equals("-") ? null : f[3];
                c.lan = c.lanIp != null && c.online;
                if (f[6].equals("demo")) c.ownerId = demo.userId;
                c.offered = f[7].equals("-") ? null : f[7];
                c.mac = f[8];
                c.signal = Integer.parseInt(f[9]);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in seed " + seedFile(), e);
        }
    }

    static File seedFile() {
        File f = new File(System.getProperty("xm.standin.seed", SEED_FILE));
        return f.exists() ? f : new File(System.getProperty("user.dir"), SEED_FILE);
    }

    private Camera newCamera(String uuid, String devPara, String name, String version) {
        Camera c = new Camera(++nextCameraId, uuid);
        c.devPara = devPara;
        c.name = name;
        c.version = version;
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Every camera starts with the same three ten-minute recordings at 8, 12 and 18 o'clock
        // local time on the day it is created. The camera's recordTime and motion settings are
        // never read for them, whereas a real card holds only what the camera recorded. For
        // example, a camera seeded on some day gets [08:00, 08:10], [12:00, 12:10] and [18:00,
        // 18:10] of that day.
        for (int h : new int[]{8, 12, 18}) {
            long start = day.getTimeInMillis() + h * 3600000L;
            c.recordings.add(new long[]{start, start + 600000L});
        }
        int tipBits = 0;
        for (XmVolume.TipVolumeType t : XmVolume.TipVolumeType.values()) tipBits |= t.mType;
        Map<String, Object> s = c.settings;
        s.put("volume", new int[]{tipBits, 50, 50, 50});
        s.put("led", new int[]{1, 50});
        s.put("lm", new int[]{50});
        s.put("recordTime", new int[]{0, 86400});
        s.put("alarm", new int[][]{{0}, new int[16], new int[4]});
        // card state (0 no card, 1 working, 2 faulty), total and free MB
        s.put("tf", new int[]{1, 30528, 30528 - 64 * c.recordings.size()});
        s.put("zone", 0);
        s.put("lang", 0);
        s.put("angle", 0);
        XmMotionParam motion = new XmMotionParam();
        motion.setBeginTime(0);
        motion.setEndTime(24);
        motion.setDetectionSense(2);
        motion.setRegion(new int[]{0, 0, 1280, 720, 1280, 720});
        motion.setPanoranic(0, 0, 0, 0);
        s.put("motion", motion);
        s.put("guard", new XmIpcGuardInfo());
        s.put("track", new XmTrackState());
        s.put("storage", 0);
        s.put("cloud", false);
        s.put("orderDevice", new int[]{0, 0, 0, 0});
        s.put("orderServer", new int[]{0, 0, 0, 0});
        cameras.put(c.id, c);
        return c;
    }

    // ---- test hooks ----

    /** The verify code last "sent" (written to the log) for this encoded user name, or null. */
    public synchronized String verifyCodeOf(String userEnc) {
        Account a = accounts.containsKey(userEnc) ? accounts.get(userEnc) : pending.get(userEnc);
        return a == null ? null : a.code;
    }

    /** Gives an account (encoded name) the camera with this uuid, as the server holds it after a bind. */
    public synchronized int bindTo(String userEnc, String uuid) {
        Account a = accounts.get(userEnc);
        Camera c = byUuid(uuid);
        if (a == null || c == null) return 0;
        c.ownerId = a.userId;
        return c.id;
    }

    /** Turns a camera on or off, as plugging it in or out would; the app hears of it through the online event. */
    public void setOnline(int cameraId, boolean online) {
        synchronized (this) {
            Camera c = cameras.get(cameraId);
            if (c == null) return;
            c.online = online;
        }
        post(XmSysEventDistributor.EVENT_DEV_ONLINE, new int[]{cameraId, online ? 1 : 0});
    }

    /**
     * The camera detects motion: it keeps the picture and a clip around the alarm on its card, and the alarm message
     * goes to the app's message service.
     */
    public DbXmAlarm raiseAlarm(Context app, int cameraId, int alarmType) {
        DbXmAlarm alarm;
        synchronized (this) {
            Camera c = camera(cameraId, true);
            if (c == null) return null;
            int recordId = ++nextRecordId;
            String name = "alarm_" + cameraId + "_" + recordId + ".jpg";
            c.alarmPictures.add(name);
            long now = System.currentTimeMillis() / 1000 * 1000;
            if (((int[]) c.settings.get("tf"))[0] != 0) {
                // Any alarm on a camera with a card adds a clip from 10 s before to 20 s after the
                // alarm's whole second, whatever its motion or recording settings say, whereas a
                // camera would apply them. The list is re-sorted by start so that recordingAt and
                // recordings see it in time order.
                c.recordings.add(new long[]{now - 10000L, now + 20000L});
                c.recordings.sort((a, b) -> Long.compare(a[0], b[0]));
            }
            long sec = (now + TimeZone.getDefault().getOffset(now)) / 1000;
            alarm = new DbXmAlarm(current.userId, cameraId, alarmType, recordId,
                    CacheDirUtil.getUserCacheDir(current.userId) + File.separator + name, sec, sec + 10);
        }
        app.startService(new Intent(app, XmPersistentMsgDealService.class).putExtra("ActionData", alarm));
        return alarm;
    }

    public synchronized int cameraIdOf(String uuid) {
        Camera c = byUuid(uuid);
        return c == null ? 0 : c.id;
    }

    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    // ---- shared mechanics ----

    public boolean fail(long errId, long errCode, String text) {
        lastError = new XmErrInfo(errId, errCode, text);
        return false;
    }

    <T> T none(long errId, long errCode, String text) {
        fail(errId, errCode, text);
        return null;
    }

    public XmErrInfo lastError() {
        XmErrInfo e = lastError;
        return new XmErrInfo(e.errId, e.errCode, e.discribe);
    }

    public void setDistributor(XmSysEventDistributor d) {
        distributor = d;
    }

    public void setStreamCallback(DecoderControl cb) {
        streamCb = cb;
    }

    public DecoderControl streamCallback() {
        return streamCb;
    }

    void post(int eventId, Object data) {
        final XmSysEventDistributor d = distributor;
        if (d == null) return;
        final XmSysEventDistributor.EventInfo info = new XmSysEventDistributor.EventInfo();
        info.eventId = eventId;
        info.eventData = data;
        later(() -> d.dispatch(info), 30);
    }

    void later(Runnable r, long ms) {
        events.schedule(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                Log.e("XmStandIn", "stand-in event", t);
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    public static <T> T copy(T o) {
        if (!(o instanceof Serializable)) return o;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ObjectOutputStream(out).writeObject(o);
            return (T) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        } catch (Exception e) {
            return o;
        }
    }

    /** Dotted quad to the little-endian long NetUtils.ipToString reads. */
    public static long ipToLong(String ip) {
        if (ip == null) return 0;
        String[] p = ip.split("\\.");
        long v = 0;
        for (int i = p.length - 1; i >= 0; i--) v = (v << 8) | (Long.parseLong(p[i]) & 0xFF);
        return v;
    }

    private Camera byUuid(String uuid) {
        for (Camera c : cameras.values()) {
            if (c.uuid.equalsIgnoreCase(uuid)) return c;
        }
        return null;
    }

    private boolean requireInit() {
        return inited || fail(0, 500002, "sys not init");
    }

    private boolean requireLogin() {
        return requireInit() && (current != null || fail(0, 1200, "not logged in"));
    }

    private boolean visible(Camera c) {
        return c.ownerId == current.userId || c.shares.containsKey(current.userId);
    }

    /** The logged-in account's camera, online when asked; else null with the error set. */
    public synchronized Camera camera(int id, boolean mustBeOnline) {
        if (!requireLogin()) return null;
        Camera c = cameras.get(id);
        if (c == null || !visible(c)) return none(0, 50001, "device not exist");
        if (mustBeOnline && !c.online) return none(0, 12005, "device offline");
        return c;
    }

    public boolean has(int id, boolean mustBeOnline) {
        return camera(id, mustBeOnline) != null;
    }

    /** A camera the play side may reach: one of the account's, or one seen on the LAN by a local account. */
    synchronized Camera reachable(int id) {
        if (!requireInit()) return null;
        Camera c = cameras.get(id);
        if (c == null || (current != null ? !visible(c) : !c.lan)) return none(0, 50001, "device not exist");
        if (!c.online) return none(0, 12005, "device offline");
        return c;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T setting(int id, String key) {
        Camera c = camera(id, true);
        return c == null ? null : (T) c.settings.get(key);
    }

    public synchronized boolean put(int id, String key, Object value) {
        Camera c = camera(id, true);
        if (c == null) return false;
        c.settings.put(key, value);
        return true;
    }

    XmDevice device(Camera c) {
        XmDevice d = new XmDevice();
        d.setmCameraId(c.id);
        d.setmUuid(c.uuid);
        d.setmName(c.name);
        d.setmDevPara(c.devPara);
        d.setmServerCode(SERVER_CODE);
        d.setmOwnerType(current == null ? 3 : c.ownerId == current.userId || c.ownerId == 0 ? 0 : 1);
        if (c.lanIp != null) {
            d.setmIpcIp(c.lanIp);
            d.setmIpcTcpPort(LAN_PORT);
            d.setmIpcGateWay(c.lanIp.substring(0, c.lanIp.lastIndexOf('.')) + ".1");
            d.setmIpcSubMask("255.255.255.0");
        }
        return d;
    }

    // ---- server ----

    public synchronized boolean init(String mgrIp, boolean hasModels) {
        if (mgrIp == null || mgrIp.isEmpty() || !hasModels) return fail(100, 30001, "parse login ip err");
        this.mgrIp = mgrIp;
        inited = true;
        post(XmSysEventDistributor.EVENT_INITED, null);
        return true;
    }

    public synchronized boolean reconfigMgr(String ip) {
        if (ip == null || ip.isEmpty()) return fail(100, 30001, "parse login ip err");
        mgrIp = ip;
        mgrConnected = false;
        return true;
    }

    public synchronized boolean mgrConnect(int type, String ip) {
        if (!requireInit()) return false;
        if (type == 2) return reachableLan(ip) || fail(0, 12005, "device offline");
        if (!requireLogin()) return false;
        mgrConnected = true;
        offerFirmware();
        return true;
    }

    /** The server's upgrade invites: the offered firmware of each of the account's cameras that runs an older one. */
    private void offerFirmware() {
        for (Camera c : cameras.values()) {
            if (visible(c) && c.offered != null && versionCode(c.version) < versionCode(c.offered)) {
                post(XmSysEventDistributor.EVENT_INVITE, new XmInvite(c.id, c.offered));
            }
        }
    }

    /** The number after the last "V" of a firmware string, its dotted parts as digits of a number. */
    static long versionCode(String version) {
        long code = 0;
        for (String part : version.substring(version.lastIndexOf('V') + 1).split("\\D+")) {
            if (!part.isEmpty()) code = code * 1000 + Long.parseLong(part);
        }
        return code;
    }

    private boolean reachableLan(String ip) {
        for (Camera c : cameras.values()) {
            if (c.lan && c.online && ip != null && ip.equals(c.lanIp)) return true;
        }
        return false;
    }

    public synchronized boolean mgrDisconnect() {
        mgrConnected = false;
        return true;
    }

    /** The server drops the manager connection, as a network loss would; the app hears of it through the mgr-disconnect event. */
    public void dropMgr() {
        synchronized (this) {
            mgrConnected = false;
        }
        post(XmSysEventDistributor.EVENT_MGR_DISCONNECT, null);
    }

    public synchronized boolean isMgrConnected() {
        return mgrConnected;
    }

    public synchronized void setPano(XmPanoEx[] p) {
        pano = p;
    }

    public synchronized XmAccount login(String user, String psw, int tokenType) {
        if (!requireInit()) return null;
        Account a = accounts.get(user);
        if (a == null || a.name.equals(DEMO_NAME)) return none(103, 102, "account not exist");
        if (!a.psw.equals(psw)) return none(103, 104, "password error");
        current = a;
        post(XmSysEventDistributor.EVENT_LOGINED, new String[]{AccountUtils.decodeUsername(a.name), String.valueOf(a.userId)});
        offerFirmware();
        return new XmAccount(a.name, psw, 1, a.userId, tokenType);
    }

    public synchronized XmAccount loginDemo() {
        if (!requireInit()) return null;
        current = accounts.get(DEMO_NAME);
        post(XmSysEventDistributor.EVENT_LOGINED, new String[]{DEMO_NAME, String.valueOf(current.userId)});
        offerFirmware();
        XmAccount account = new XmAccount(DEMO_NAME, "", 1, current.userId, 0);
        account.setDemo(true);
        return account;
    }

    public synchronized void logout(String reason) {
        if (current == null) return;
        String name = current.name.equals(DEMO_NAME) ? DEMO_NAME : AccountUtils.decodeUsername(current.name);
        current = null;
        mgrConnected = false;
        for (Camera c : cameras.values()) c.lockedBy = null;
        post(XmSysEventDistributor.EVENT_LOGOUTED, new String[]{name, reason});
    }

    public synchronized String appVersion(int appTypeId) {
        return requireInit() ? appVersion : null;
    }

    public synchronized List<XmDevice> deviceList() {
        if (!requireLogin()) return null;
        ArrayList<XmDevice> list = new ArrayList<>();
        for (Camera c : cameras.values()) {
            if (visible(c)) list.add(device(c));
        }
        return list;
    }

    public synchronized List<XmSharedUserInfo> sharedUsers(int id) {
        Camera c = camera(id, false);
        if (c == null) return null;
        if (c.ownerId != current.userId) return none(152, 50001, "not the owner");
        List<XmSharedUserInfo> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (!c.shares.containsKey(a.userId)) continue;
            XmSharedUserInfo u = new XmSharedUserInfo();
            u.setUserid(a.userId);
            u.setUsername(a.name);
            list.add(u);
        }
        return list;
    }

    public synchronized Integer share(int id, String uuid, String from, String fromPsw, String to) {
        Camera c = camera(id, false);
        if (c == null) return null;
        if (c.ownerId != current.userId || !c.uuid.equalsIgnoreCase(uuid)) return none(141, 50001, "not the owner");
        if (!current.name.equals(from) || !current.psw.equals(fromPsw)) return none(141, 104, "password error");
        Account target = accounts.get(to);
        if (target == null || target.name.equals(DEMO_NAME)) return none(141, 102, "account not exist");
        if (target == current) return none(141, 416, "cannot share to yourself");
        if (c.shares.containsKey(target.userId)) return none(141, 418, "already shared");
        if (c.shares.size() >= MAX_SHARES) return none(141, 417, "share limit");
        int shareId = c.shares.size() + 1;
        c.shares.put(target.userId, shareId);
        return shareId;
    }

    public synchronized boolean unshare(int id, int userId) {
        Camera c = camera(id, false);
        if (c == null) return false;
        if (c.ownerId != current.userId) return fail(142, 50001, "not the owner");
        if (c.shares.remove(userId) == null) return fail(142, 418, "not shared with this user");
        return true;
    }

    public synchronized boolean deleteDevice(int id, String uuid) {
        Camera c = camera(id, false);
        if (c == null) return false;
        if (!c.uuid.equalsIgnoreCase(uuid)) return fail(143, 50001, "device not exist");
        if (c.ownerId == current.userId) {
            c.ownerId = 0;
            c.shares.clear();
            c.encLevel = 0;
            c.psw = null;
        } else {
            c.shares.remove(current.userId);
        }
        post(XmSysEventDistributor.EVENT_DEV_DELETE, id);
        return true;
    }

    public synchronized boolean rename(int id, String name) {
        Camera c = camera(id, false);
        if (c == null) return false;
        if (name == null || name.trim().isEmpty()) return fail(0, 14000, "illegal param");
        c.name = name;
        post(XmSysEventDistributor.EVENT_DEV_RENAME, new XmRenameDev(id, name));
        return true;
    }

    public synchronized boolean queryOnline(int id) {
        Camera c = camera(id, false);
        if (c == null) return false;
        post(XmSysEventDistributor.EVENT_DEV_ONLINE, new int[]{id, c.online ? 1 : 0});
        return true;
    }

    public synchronized List<long[]> recordings(int id, long from, long to) {
        Camera c = camera(id, true);
        if (c == null) return null;
        List<long[]> list = new ArrayList<>();
        for (long[] r : c.recordings) {
            if (r[1] >= from && r[0] <= to) list.add(r.clone());
        }
        return list;
    }

    /** 0 when the camera's cloud order covers now, -3 when there is none, -2 when the key is not the camera's. */
    public synchronized int cloudAccess(int id, String accessKeyId) {
        Camera c = camera(id, false);
        if (c == null) return -1;
        int[] order = (int[]) c.settings.get("orderServer");
        long now = System.currentTimeMillis() / 1000;
        if (order[0] == 0 || now > order[2]) return -3;
        return keyOf(c).equals(accessKeyId) ? 0 : -2;
    }

    private static String keyOf(Camera c) {
        return "AK" + Integer.toHexString(c.uuid.hashCode());
    }

    /** host, file name, key id, secret, token, lose time, effective start, effective end. */
    public synchronized String[] credential(int id, int timeSec) {
        Camera c = camera(id, false);
        if (c == null) return null;
        int[] order = (int[]) c.settings.get("orderServer");
        if (order[0] == 0) return none(188, 60001, "no cloud order");
        int now = (int) (System.currentTimeMillis() / 1000);
        // The host is the loopback address, and the key, secret and token are built from the uuid
        // hash, the camera id and the current second, so they open no real storage service, unlike
        // the credentials a cloud server issues. The effective end is timeSec clamped into the
        // order's start and end: with start 1000, end 5000 and timeSec 7000 it is 5000, and with
        // timeSec 500 it is 1000.
        return new String[]{"127.0.0.1", c.uuid, keyOf(c), "SK" + c.id, "T" + now, String.valueOf(now + 3600),
                String.valueOf(order[1]), String.valueOf(Math.min(order[2], Math.max(timeSec, order[1])))};
    }

    public synchronized boolean formatCard(int id) {
        Camera c = camera(id, true);
        if (c == null) return false;
        int[] tf = (int[]) c.settings.get("tf");
        if (tf[0] == 0) return fail(0, 600014, "no tf card");
        c.recordings.clear();
        c.alarmPictures.clear();
        c.settings.put("tf", new int[]{tf[0], tf[1], tf[1]});
        return true;
    }

    public synchronized String[] wifi(int id) {
        Camera c = camera(id, true);
        return c == null ? null : new String[]{c.version, c.ssid, c.lanIp, c.mac, String.valueOf(c.signal)};
    }

    /** level, security version. */
    public synchronized int[] encryption(int id) {
        Camera c = camera(id, true);
        return c == null ? null : new int[]{c.encLevel, c.securityVersion};
    }

    public synchronized boolean setEncryption(int id, int level, String oldPsw, String newPsw) {
        Camera c = camera(id, true);
        if (c == null) return false;
        if (level < 0 || level > 2 || (level > 0 && (newPsw == null || newPsw.isEmpty()))) return fail(168, 14000, "illegal param");
        if (c.encLevel == 2 && !c.psw.equals(oldPsw)) return fail(168, 100004, "custom password wrong");
        c.encLevel = level;
        c.psw = level == 0 ? null : newPsw;
        return true;
    }

    public boolean reboot(int id) {
        synchronized (this) {
            Camera c = camera(id, true);
            if (c == null) return false;
            c.online = false;
        }
        post(XmSysEventDistributor.EVENT_DEV_ONLINE, new int[]{id, 0});
        // The camera is back online 300 ms after going offline, far sooner than a real reboot, and
        // its settings, recordings and locks are left as they were.
        later(() -> setOnline(id, true), 300);
        return true;
    }

    /** The offered version, or a firmware file whose first line is the new version; progress, then success, come as events. */
    public synchronized boolean startUpgrade(int id, String path) {
        Camera c = camera(id, true);
        if (c == null) return false;
        if (c.upgrading) return fail(0, 500001, "upgrade running");
        // A path equal to the offered version string is taken as that version. Any other path only
        // needs a readable first line, whose trimmed text becomes the new version. No image is
        // checked or installed, as a real camera would do.
        String version = path;
        if (path == null || !path.equals(c.offered)) {
            try {
                version = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8).get(0).trim();
            } catch (Exception e) {
                return fail(0, 600015, "firmware file unreadable");
            }
        }
        c.upgrading = true;
        upgradeStep(c, version, 0);
        return true;
    }

    private void upgradeStep(Camera c, String version, int pct) {
        // Each step runs 40 ms after the last. Progress 0, 25, 50 and 75 is posted, then the
        // version is set and success is posted about 200 ms after the start, far quicker than a
        // real upgrade. stopUpgrade clearing upgrading makes the next pending step return without
        // doing anything.
        later(() -> {
            if (!c.upgrading) return;
            if (pct < 100) {
                post(XmSysEventDistributor.EVENT_UPGRADE_PROGRESS, new int[]{c.id, pct});
                upgradeStep(c, version, pct + 25);
            } else {
                synchronized (StandIn.this) {
                    c.upgrading = false;
                    c.version = version;
                }
                post(XmSysEventDistributor.EVENT_UPGRADE_SUCCESS, c.id);
            }
        }, 40);
    }

    public synchronized boolean stopUpgrade(int id) {
        Camera c = camera(id, false);
        if (c == null) return false;
        if (!c.upgrading) return fail(0, 600016, "no upgrade running");
        c.upgrading = false;
        post(XmSysEventDistributor.EVENT_UPGRADE_FAILED, new int[]{id, 1});
        return true;
    }

    // ---- accounts ----

    public synchronized Boolean accountExists(String user) {
        return requireInit() ? accounts.containsKey(user) : null;
    }

    public synchronized boolean sendCode(String user) {
        if (!requireInit()) return false;
        if (user == null || user.isEmpty()) return fail(117, 14000, "illegal param");
        Account a = accounts.containsKey(user) ? accounts.get(user) : pending.computeIfAbsent(user, n -> new Account(n, null, 0));
        a.code = String.format("%06d", random.nextInt(1000000));
        Log.i("XmStandIn", "verify code for " + user + ": " + a.code);
        return true;
    }

    public synchronized Integer checkCode(String user, String code) {
        if (!requireInit()) return null;
        String sent = verifyCodeOf(user);
        return sent == null ? 1 : sent.equals(code) ? 0 : 2;
    }

    public synchronized boolean register(String user, String code, String psw) {
        if (!requireInit()) return false;
        if (accounts.containsKey(user)) return fail(120, 101, "account exists");
        Account p = pending.get(user);
        if (p == null || p.code == null || !p.code.equals(code)) return fail(120, 105, "verify code wrong");
        if (psw == null || psw.isEmpty()) return fail(120, 14000, "illegal param");
        pending.remove(user);
        Account a = new Account(user, psw, ++nextUserId);
        accounts.put(user, a);
        return true;
    }

    public synchronized boolean resetPsw(String user, String oldPsw, String code, String newPsw) {
        if (!requireInit()) return false;
        Account a = accounts.get(user);
        if (a == null || a.name.equals(DEMO_NAME)) return fail(0, 102, "account not exist");
        if (oldPsw != null && !a.psw.equals(oldPsw)) return fail(0, 104, "password error");
        if (code != null && (a.code == null || !a.code.equals(code))) return fail(0, 105, "verify code wrong");
        if (newPsw == null || newPsw.isEmpty()) return fail(0, 14000, "illegal param");
        a.psw = newPsw;
        a.code = null;
        post(XmSysEventDistributor.EVENT_PSW_MODIFY, AccountUtils.decodeUsername(a.name));
        return true;
    }

    // ---- LAN, bind, Wi-Fi ----

    public synchronized boolean lanSearch(IXmOnLanSearchDevListener listener) {
        if (!requireInit()) return false;
        lanListener = listener;
        lanSearching = true;
        for (Camera c : cameras.values()) {
            if (c.lan && c.online) report(c);
        }
        return true;
    }

    private void report(Camera c) {
        final XmDevice d = device(c);
        later(() -> {
            IXmOnLanSearchDevListener l = lanListener;
            if (lanSearching && l != null) l.onSearchedLanDev(d);
        }, 20);
    }

    public synchronized boolean endLanSearch() {
        lanSearching = false;
        lanListener = null;
        return true;
    }

    public boolean isLanSearching() {
        return lanSearching;
    }

    /** Model to series, for the config server's camera_type. */
    public synchronized Map<String, Integer> cameraTypes() {
        return new LinkedHashMap<>(cameraTypes);
    }

    public synchronized Integer bindState(String uuid) {
        if (!requireLogin()) return null;
        Camera c = byUuid(uuid);
        if (c == null || !c.online) return none(0, 100007, "device not found");
        return c.ownerId == 0 ? 0 : c.ownerId == current.userId ? 1 : 2;
    }

    public synchronized XmDevice bind(String uuid) {
        if (!requireLogin()) return null;
        Camera c = byUuid(uuid);
        if (c == null || !c.online) return none(0, 100007, "device not found");
        if (c.ownerId == current.userId) return none(0, 100008, "already bound by you");
        if (c.ownerId != 0) return none(0, 424, "bound by another account");
        c.ownerId = current.userId;
        XmDevice d = device(c);
        post(XmSysEventDistributor.EVENT_DEV_ADD, device(c));
        return d;
    }

    /** Cameras switched on but not yet on a network take the Wi-Fi, come online and show up on the LAN. */
    public synchronized boolean configWifi(String ssid, String psw, IXmOnLanSearchDevListener joined) {
        if (!requireInit()) return false;
        if (ssid == null || ssid.isEmpty()) return fail(0, 14000, "illegal param");
        wifiSending = true;
        for (Camera c : cameras.values()) {
            // Only unbound cameras that have a seeded LAN address, are offline and are not yet on
            // the LAN join. The Wi-Fi password is never checked, whereas a real camera stays off
            // the network with a wrong one. Each camera that joins is reported to joined and also
            // to the LAN listener when a search is running.
            if (c.lanIp != null && !c.lan && !c.online && c.ownerId == 0) {
                c.ssid = ssid;
                c.online = true;
                c.lan = true;
                final XmDevice d = device(c);
                later(() -> joined.onSearchedLanDev(d), 10);
                report(c);
            }
        }
        return true;
    }

    public synchronized boolean stopWifi() {
        wifiSending = false;
        return true;
    }

    // ---- play locks and recordings (the session engine) ----

    synchronized long[] recordingAt(int id, long ms) {
        Camera c = reachable(id);
        if (c == null) return null;
        for (long[] r : c.recordings) {
            if (ms >= r[0] && ms < r[1]) return r.clone();
        }
        return none(0, 12008, "file not exist");
    }

    /** 2 without a memory card; else writes the alarm picture as the camera stores it (protected as its stream) and gives 1. */
    public Integer alarmPicture(int id, String dest) {
        int security;
        String psw;
        synchronized (this) {
            Camera c = camera(id, true);
            if (c == null) return null;
            if (((int[]) c.settings.get("tf"))[0] == 0) return 2;
            if (!c.alarmPictures.contains(new File(dest).getName())) return 0;
            security = c.encLevel;
            psw = c.psw;
        }
        try {
            Session.writePicture(new File(dest), Frames.jpeg(640, 360, id), security, psw);
        } catch (Exception e) {
            return none(0, 600010, "cannot write " + dest);
        }
        return 1;
    }

    synchronized boolean lock(Object owner, int id) {
        Camera c = reachable(id);
        if (c == null) return false;
        if (c.lockedBy != null && c.lockedBy != owner) return fail(0, 12006, "camera busy");
        c.lockedBy = owner;
        return true;
    }

    synchronized boolean unlock(Object owner) {
        boolean any = false;
        for (Camera c : cameras.values()) {
            if (c.lockedBy == owner) {
                c.lockedBy = null;
                any = true;
            }
        }
        return any || fail(0, 12007, "no camera locked");
    }

    synchronized Camera locked(Object owner) {
        for (Camera c : cameras.values()) {
            if (c.lockedBy == owner) return c;
        }
        return none(0, 12007, "no camera locked");
    }
}
