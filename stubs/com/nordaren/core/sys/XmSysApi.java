// Stand-in for the JNI class XmSysApi of the native SDK (libpwnativenetsdk): answers every call from the stand-in's
// in-memory world (com.nordaren.stub.World); a failure sets the process-wide last error and returns null/false.
package com.nordaren.core.sys;

import android.text.TextUtils;
import android.text.format.Time;

import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.helper.AccountUtils;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmAllConfigInfo;
import com.nordaren.core.model.XmAllNetTfIndexFile;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceBriefInfo;
import com.nordaren.core.model.XmDeviceVersion;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmIpcGuardInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmLinkType;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSetIpcGurad;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.model.XmShmTime;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.model.XmTrackState;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.model.XmWifi;
import com.nordaren.core.play.XmFilePlayController;
import com.nordaren.core.play.XmPTZPlayController;
import com.nordaren.core.play.XmPlaybackController;
import com.nordaren.core.play.XmRealplayController;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.view.decoderView.stream.DecoderControl;
import com.nordaren.stub.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class XmSysApi {
    private static final XmSysApi INSTANCE = new XmSysApi();
    private static final Object[] controllers = new Object[4];

    public static XmSysApi getInstance() {
        return INSTANCE;
    }

    private static StandIn w() {
        return StandIn.get();
    }

    public void native_registeEventDistributor(XmSysEventDistributor distributor) {
        w().setDistributor(distributor);
    }

    public void native_xmSetStreamCb(DecoderControl cb) {
        w().setStreamCallback(cb);
    }

    public XmErrInfo native_getErrData() {
        return w().lastError();
    }

    public void native_cacheErrData(int errId, int errCode, String msg) {
        w().fail(errId, errCode, msg);
    }

    public boolean native_xmInit(XmSysDataDef.XmInitInfo info) {
        // Only whether DevModels is non-empty reaches the stub world; the models themselves and
        // the other init fields are ignored.
        return w().init(info.MgrIp, info.DevModels != null && info.DevModels.length > 0);
    }

    public boolean native_xmReConfigMgrIp(String mgrIp) {
        return w().reconfigMgr(mgrIp);
    }

    public boolean native_SetMgrConnect(XmMgrBaseConnect connect) {
        return w().mgrConnect(connect.getType(), connect.getIp());
    }

    public boolean native_xmDisconnectMgr() {
        return w().mgrDisconnect();
    }

    public void native_xmPanoExInit(XmPanoEx[] panoExes) {
        w().setPano(panoExes);
    }

    public XmAccount native_xmLogin(XmSysDataDef.XmLoginInfo info) {
        return w().login(info.username, info.psw, info.mTokenType);
    }

    public XmAccount native_xmLoginDemoAccount(int type) {
        // The type argument is ignored in this stub.
        return w().loginDemo();
    }

    public void native_xmLogout() {
        w().logout("logout");
    }

    public XmAppVersion native_xmGetAppVersion(int appTypeId) {
        String v = w().appVersion(appTypeId);
        if (v == null) return null;
        XmAppVersion version = new XmAppVersion();
        version.setVersion(v);
        return version;
    }

    public List<XmDevice> native_xmGetDeviceListFromNet() {
        return w().deviceList();
    }

    public List<XmDeviceBriefInfo> native_xmGetDeviceListFromNetBrief(String username) {
        List<XmDevice> devices = w().deviceList();
        if (devices == null) return null;
        List<XmDeviceBriefInfo> brief = new ArrayList<>();
        for (XmDevice d : devices) {
            XmDeviceBriefInfo b = new XmDeviceBriefInfo();
            b.setmCameraId(d.getmCameraId());
            brief.add(b);
        }
        return brief;
    }

    public List<XmSharedUserInfo> native_xmGetDeviceSharedInfo(int cameraId) {
        return w().sharedUsers(cameraId);
    }

    public Integer native_xmShareDevice(int cameraId, String uuid, String fromUser, String fromPsw, String toUser) {
        return w().share(cameraId, uuid, fromUser, fromPsw, toUser);
    }

    public boolean native_xmDeleteShareDevice(int cameraId, int shareUserId) {
        return w().unshare(cameraId, shareUserId);
    }

    public boolean native_xmDeleteDevice(int cameraId, String uuid) {
        return w().deleteDevice(cameraId, uuid);
    }

    public boolean native_xmModifyDevName(int cameraId, String name) {
        return w().rename(cameraId, name);
    }

    public XmDeviceVersion native_xmGetDeviceVersion(int cameraId) {
        // In this stub this returns an empty version object when the camera exists; no version
        // fields are filled.
        return !w().has(cameraId, false) ? null : new XmDeviceVersion();
    }

    public boolean native_xmGetOnlineState(int cameraId) {
        return w().queryOnline(cameraId);
    }

    public List<XmRemoteFile> native_xmGetRemoteFiles(int cameraId, Time start, Time end, boolean b) {
        // The boolean argument is ignored here; the files are built from the stub world's
        // recordings for that span.
        List<long[]> recs = w().recordings(cameraId, start.toMillis(false), end.toMillis(false));
        if (recs == null) return null;
        List<XmRemoteFile> files = new ArrayList<>();
        for (long[] r : recs) files.add(remoteFile(cameraId, r));
        return files;
    }

    static XmRemoteFile remoteFile(int cameraId, long[] r) {
        XmRemoteFile f = new XmRemoteFile();
        Time s = new Time();
        s.set(r[0]);
        Time e = new Time();
        e.set(r[1]);
        f.setStartTime(s);
        f.setEndTime(e);
        f.setFileName(cameraId + "_" + r[0] + ".rec");
        f.setFilePath("/tfcard/" + cameraId + "/" + r[0] + ".rec");
        // Name, path and size are made up in this stub; size is 64 per second of length, so a
        // recording of 10 000 ms gives 10 * 64 = 640.
        f.setFileSize((int) ((r[1] - r[0]) / 1000) * 64);
        return f;
    }

    public boolean native_xmSearchRemoteIndexFile(int cameraId, XmShmTime time, String filePath) {
        // The time argument is ignored; rather than searching a camera, this stub writes every
        // recording to filePath as a "start end" line in seconds.
        List<long[]> recs = w().recordings(cameraId, 0, Long.MAX_VALUE);
        if (recs == null) return false;
        return writeIndex(filePath, recs);
    }

    private static boolean writeIndex(String filePath, List<long[]> recs) {
        StringBuilder sb = new StringBuilder();
        for (long[] r : recs) sb.append(r[0] / 1000).append(' ').append(r[1] / 1000).append('\n');
        try {
            File f = new File(filePath);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return w().fail(0, 600010, "cannot write " + filePath);
        }
    }

    public List<XmAlarmFile> native_xmParseAllNetTfIndexFile(XmAllNetTfIndexFile file) {
        // Always an empty list in this stub; the index file is never read.
        return new ArrayList<>();
    }

    public int native_xmCloudDownload(int cameraId, String host, String region, String server, String bucket, String objectKey,
                                      String toFile, String accessKeyId, String secretKey, String sessionToken) {
        // No object is downloaded in this stub: only the camera and access key id are checked,
        // then the camera's recording list is written to toFile as an index; host, region, server,
        // bucket, object key, secret key and session token are ignored.
        int r = w().cloudAccess(cameraId, accessKeyId);
        if (r != 0) return r;
        List<long[]> recs = w().recordings(cameraId, 0, Long.MAX_VALUE);
        if (recs == null) return -1;
        return writeIndex(toFile, recs) ? 0 : -1;
    }

    public List<XmCloudInfo> native_xmParseCloudInfo(String indexPath, long startSec, long endSec) {
        List<XmCloudInfo> list = new ArrayList<>();
        File f = new File(indexPath);
        // Reads the "start end" second lines that writeIndex produces, file by file for a
        // directory; lines without exactly two fields are skipped, and a read or number error
        // silently stops that file. A line is kept when it overlaps the range, e.g. 100 200 is
        // kept for 150..300.
        File[] files = f.isDirectory() ? f.listFiles() : new File[]{f};
        if (files == null) return list;
        for (File one : files) {
            try {
                for (String line : Files.readAllLines(one.toPath(), StandardCharsets.UTF_8)) {
                    String[] p = line.trim().split(" ");
                    if (p.length != 2) continue;
                    long b = Long.parseLong(p[0]), e = Long.parseLong(p[1]);
                    if (e >= startSec && b <= endSec) list.add(new XmCloudInfo(b, e, one.getPath() + "#" + b));
                }
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    // ---- account (AccountManager) ----

    public Boolean native_xmCheckAccountExist(String user) {
        return w().accountExists(user);
    }

    public boolean native_xmGetVerifyCode(String user, String appName, int typeId) {
        // appName and typeId are ignored in this stub.
        return w().sendCode(user);
    }

    public Integer native_xmCheckVerifyCode(String user, String code) {
        return w().checkCode(user, code);
    }

    public boolean native_xmRegisterAccount(String user, String code, String psw, int type) {
        // The account type is ignored here.
        return w().register(user, code, psw);
    }

    public boolean native_xmResetPswByPsw(String user, String oldPsw, String newPsw) {
        return w().resetPsw(user, oldPsw, null, newPsw);
    }

    public boolean native_xmResetPswByVerifyCode(String user, String code, String newPsw) {
        return w().resetPsw(user, null, code, newPsw);
    }

    // ---- camera settings (CameraInfoManager) ----

    public XmAllConfigInfo native_xmGetAllConfigInfo(int id) {
        if (!w().has(id, true)) return null;
        XmAllConfigInfo all = new XmAllConfigInfo();
        XmLedBright led = native_xmGetBrightness(id);
        all.setVolume(native_xmGetVolume(id));
        all.setLedMode(led.getMode());
        all.setBrightness(led.getValue());
        all.setSwitchAlarm(native_xmGetSwitchAlarm(id));
        all.setAlarmSwitch(native_xmGetAlarmSwitch(id));
        all.setZoneType(native_xmGetZonetype(id).getZoneType());
        all.setLanguageType(native_xmGetLangType(id).getLangType());
        all.setInstallState(native_xmGetInstallState(id));
        all.setMotionParam(native_xmGetMotionParam(id));
        all.setEncryption(native_ipc_getEncryption(id));
        all.setTfCard(native_xmGetTFCardInfo(id));
        all.setLocation(native_xmGetRecordStorageLocation(id));
        all.setFwParams(native_xmGetFwParams(id));
        all.setmTrackState(native_xmGetTrackState(id));
        all.setWifi(native_xmGetWifi(id));
        all.setVersion(all.getWifi().getVersion());
        all.setBreathlightSwitch((all.getVolume().getValues() & XmVolume.TipVolumeType.BreathLightState.mType) != 0);
        return all;
    }

    public XmLedBright native_xmGetBrightness(int id) {
        int[] led = w().setting(id, "led");
        if (led == null) return null;
        XmLedBright b = new XmLedBright();
        b.setMode(led[0]);
        b.setValue(led[1]);
        return b;
    }

    public boolean native_xmCtrlBright(int id, int value, int mode) {
        if (value < 0 || value > 100 || (mode != 0 && mode != 1)) return w().fail(0, 14000, "illegal param");
        return w().put(id, "led", new int[]{mode, value});
    }

    public XmLedBright native_xmGetLmParam(int id) {
        int[] lm = w().setting(id, "lm");
        int[] led = w().setting(id, "led");
        if (lm == null || led == null) return null;
        XmLedBright b = new XmLedBright();
        b.setMode(led[0]);
        b.setValue(lm[0]);
        b.setValues(lm.clone());
        return b;
    }

    public boolean native_xmSetLmParam(int id, XmLedBright bright) {
        int[] led = w().setting(id, "led");
        if (led == null) return false;
        int[] values = bright.getValues();
        if (values == null || values.length == 0) return w().fail(0, 14000, "illegal param");
        if (bright.getMode() != 100) w().put(id, "led", new int[]{bright.getMode(), values[0]});
        return w().put(id, "lm", values.clone());
    }

    public XmRecordTime native_xmGetRecrrdTime(int id) {
        int[] t = w().setting(id, "recordTime");
        if (t == null) return null;
        XmRecordTime r = new XmRecordTime();
        r.setBegin_time(t[0]);
        r.setEnd_time(t[1]);
        return r;
    }

    public boolean native_xmSetRecrrdTime(int id, XmRecordTime time) {
        int b = time.getBegin_time(), e = time.getEnd_time();
        if (b < 0 || e < 0 || b > 86400 || e > 86400) return w().fail(0, 14000, "illegal param");
        return w().put(id, "recordTime", new int[]{b, e});
    }

    public XmAlarmInfo native_xmGetSwitchAlarm(int id) {
        return alarm(id);
    }

    public XmAlarmInfo native_xmGetAlarmSwitch(int id) {
        return alarm(id);
    }

    public boolean native_xmSetSwitchAlarm(int id, XmAlarmInfo info) {
        return setAlarm(id, info);
    }

    public boolean native_xmSetAlarmSwitch(int id, XmAlarmInfo info) {
        return setAlarm(id, info);
    }

    private XmAlarmInfo alarm(int id) {
        int[][] a = w().setting(id, "alarm");
        if (a == null) return null;
        XmAlarmInfo info = new XmAlarmInfo();
        info.setState(a[0][0]);
        info.setMode(a[1].clone());
        info.setReserve1(a[2].clone());
        return info;
    }

    private boolean setAlarm(int id, XmAlarmInfo info) {
        int[][] a = w().setting(id, "alarm");
        if (a == null) return false;
        if (info.getState() < 0 || info.getState() > 2) return w().fail(0, 600013, "start alert failed");
        int[] mode = info.getMode() == null || info.getMode().length == 0 || info.getMode()[0] == 100 ? a[1] : info.getMode().clone();
        int[] res = info.getReserve1() == null || info.getReserve1().length == 0 || info.getReserve1()[0] == -1 ? a[2] : info.getReserve1().clone();
        return w().put(id, "alarm", new int[][]{{info.getState()}, mode, res});
    }

    public XmVolume native_xmGetVolume(int id) {
        int[] v = w().setting(id, "volume");
        if (v == null) return null;
        XmVolume volume = new XmVolume();
        volume.setValues(v[0]);
        volume.setTipvolume(v[1]);
        volume.setIntercomvolume(v[2]);
        volume.setMicvolume(v[3]);
        return volume;
    }

    public XmVolume native_ipc_getVolumeWithExtra(int id) {
        return native_xmGetVolume(id);
    }

    /** Masked write: only the bits in options change; a level changes only when its VolumeValueType bit is set. */
    public boolean native_xmSetVolume(int id, XmVolume volume) {
        int[] v = w().setting(id, "volume");
        if (v == null) return false;
        int options = volume.getOptions();
        int levelBits = 0;
        for (XmVolume.VolumeValueType t : XmVolume.VolumeValueType.values()) levelBits |= t.mType;
        int switches = options & ~levelBits;
        int[] n = v.clone();
        n[0] = (v[0] & ~switches) | (volume.getValues() & switches);
        int[] levels = {volume.getTipvolume(), volume.getIntercomvolume(), volume.getMicvolume()};
        XmVolume.VolumeValueType[] order = {XmVolume.VolumeValueType.TipVolume, XmVolume.VolumeValueType.IntercomVolume, XmVolume.VolumeValueType.MicVolume};
        for (int i = 0; i < 3; i++) {
            if ((options & order[i].mType) == 0) continue;
            if (levels[i] < 0 || levels[i] > 100) return w().fail(0, 14000, "illegal param");
            n[i + 1] = levels[i];
        }
        return w().put(id, "volume", n);
    }

    public XmWifi native_xmGetWifi(int id) {
        String[] wifi = w().wifi(id);
        if (wifi == null) return null;
        XmWifi x = new XmWifi();
        x.setVersion(wifi[0]);
        x.setCurrentssid(wifi[1]);
        x.setLocalIp((int) StandIn.ipToLong(wifi[2]));
        x.setMac(wifi[3]);
        x.setWifiDb(Integer.parseInt(wifi[4]));
        return x;
    }

    public List<XmTFCard> native_xmGetTFCardInfo(int id) {
        int[] tf = w().setting(id, "tf");
        if (tf == null) return null;
        List<XmTFCard> list = new ArrayList<>();
        if (tf[0] != 0) {
            XmTFCard card = new XmTFCard();
            card.setPartNum(0);
            card.setStatus(tf[0] - 1);
            card.setTotalSpace(tf[1]);
            card.setRemainSpace(tf[2]);
            list.add(card);
        }
        return list;
    }

    public boolean native_ipc_tfcardFormat(int id) {
        return w().formatCard(id);
    }

    public XmTimezone native_xmGetZonetype(int id) {
        Integer z = w().setting(id, "zone");
        return z == null ? null : new XmTimezone(z);
    }

    /**
     * nowUtcSec is ignored in this stub; only the zone index is stored.
     */
    public boolean native_xmSetZonetype(int id, int zone, long nowUtcSec) {
        if (zone < 0 || zone >= XmTimezone.TimeZoneArrays.length) return w().fail(0, 14000, "illegal param");
        return w().put(id, "zone", zone);
    }

    public XmLanguage native_xmGetLangType(int id) {
        Integer l = w().setting(id, "lang");
        return l == null ? null : new XmLanguage(l);
    }

    public boolean native_xmSetLangType(int id, int lang) {
        for (int l : XmLanguage.SupportLangType) {
            if (l == lang) return w().put(id, "lang", lang);
        }
        return w().fail(0, 14000, "illegal param");
    }

    public Integer native_xmGetInstallState(int id) {
        return w().setting(id, "angle");
    }

    public boolean native_xmSetInstallState(int id, int angle) {
        if (angle < 0 || angle >= 360) return w().fail(0, 14000, "illegal param");
        return w().put(id, "angle", angle);
    }

    public XmMotionParam native_xmGetMotionParam(int id) {
        XmMotionParam p = w().setting(id, "motion");
        return p == null ? null : StandIn.copy(p);
    }

    public boolean native_xmSetMotionParam(int id, XmMotionParam param) {
        if (param.getRegion() == null || param.getBeginTime() < 0 || param.getEndTime() > 24) return w().fail(0, 14000, "illegal param");
        return w().put(id, "motion", StandIn.copy(param));
    }

    public XmIpcGuardInfo native_xmGetPtzGuardInfo(int id) {
        return w().setting(id, "guard");
    }

    public boolean native_xmSetPtzGuard(int id, XmSetIpcGurad guard) {
        return w().has(id, true) && w().put(id, "guardSet", guard);
    }

    public XmEncryption native_ipc_getEncryption(int id) {
        int[] enc = w().encryption(id);
        if (enc == null) return null;
        XmEncryption e = new XmEncryption();
        e.setLevel(enc[0]);
        e.setType(0);
        e.setSecurityVersion(enc[1]);
        return e;
    }

    public boolean native_xmSetEncryption(int id, XmEncryption enc, String oldPsw, String newPsw) {
        return w().setEncryption(id, enc.getLevel(), oldPsw, newPsw);
    }

    public XmTrackState native_xmGetTrackState(int id) {
        return w().setting(id, "track");
    }

    public boolean native_xmSetTrackState(int id, XmTrackState state) {
        return w().put(id, "track", state);
    }

    public XmRecordStorageLocation native_xmGetRecordStorageLocation(int id) {
        Integer mode = w().setting(id, "storage");
        if (mode == null) return null;
        XmRecordStorageLocation l = new XmRecordStorageLocation();
        l.setMode(mode);
        return l;
    }

    public boolean native_xmSetRecordStorageLocation(int id, XmRecordStorageLocation location) {
        if (location.getMode() < 0 || location.getMode() > 1) return w().fail(0, 14000, "illegal param");
        return w().put(id, "storage", location.getMode());
    }

    public XmFwParams native_xmGetFwParams(int id) {
        String[] wifi = w().wifi(id);
        if (wifi == null) return null;
        XmFwParams p = new XmFwParams();
        p.setValue1(StandIn.ipToLong(wifi[2]));
        return p;
    }

    public boolean native_xmSetApPsw(int id, String psw) {
        if (psw == null || psw.length() < 8) return w().fail(0, 14000, "illegal param");
        return w().put(id, "apPsw", psw);
    }

    public boolean native_xmSetCloudState(int id, boolean state) {
        return w().put(id, "cloud", state);
    }

    public XmCloudeOrderInfo native_xmGetCloudOrderInfo(int id) {
        return order(id, w().setting(id, "orderDevice"));
    }

    public XmCloudeOrderInfo native_xmMakeSeverPublishOrderToIPC(int id) {
        int[] server = w().setting(id, "orderServer");
        if (server == null || !w().put(id, "orderDevice", server.clone())) return null;
        return order(id, server);
    }

    public XmCloudeOrderInfo native_xmRemindCloudOrderToServer(int id) {
        int[] device = w().setting(id, "orderDevice");
        if (device == null || device[0] != 0 && !w().put(id, "orderServer", device.clone())) return null;
        return order(id, w().setting(id, "orderServer"));
    }

    private XmCloudeOrderInfo order(int id, int[] o) {
        if (o == null) return null;
        XmCloudeOrderInfo info = new XmCloudeOrderInfo();
        info.setDevice_id(id);
        info.setCloud_provider_id(o[0]);
        info.setOrder_start_time(o[1]);
        info.setOrder_end_time(o[2]);
        info.setStorage_mode(o[3]);
        info.setCloud_enable_state(o[0] != 0);
        return info;
    }

    public XmCloudCredentialInfo native_xmGetCloudCredentialInfo(int id, int timeSec) {
        String[] c = w().credential(id, timeSec);
        if (c == null) return null;
        XmCloudCredentialInfo info = new XmCloudCredentialInfo();
        info.setDevice_id(id);
        info.setHost(c[0]);
        // In this stub the region is fixed to "local", the server repeats the host and the
        // provider id is fixed to 1.
        info.setRegion("local");
        info.setServer(c[0]);
        info.setAws_file_path("cam-" + id + "/" + c[1]);
        info.setAccess_key_id(c[2]);
        info.setSecret_access_key(c[3]);
        info.setSession_token(c[4]);
        info.setCredential_lose_time(Integer.parseInt(c[5]));
        info.setEffective_video_start_time(Integer.parseInt(c[6]));
        info.setEffective_video_end_time(Integer.parseInt(c[7]));
        info.setCloud_provider_id(1);
        return info;
    }

    public Integer native_xmDownloadAlarmPic(String destFile, XmAlarm alarm, int id) {
        // The alarm argument is ignored; in this stub the picture depends on the camera id alone.
        return w().alarmPicture(id, destFile);
    }

    public boolean native_ipc_reboot(int id) {
        return w().reboot(id);
    }

    public boolean native_ipc_calibrate(int id, int type) {
        // Calibration does nothing here beyond checking that the camera exists; type is ignored.
        return w().has(id, true);
    }

    public boolean native_xmSyncLanIpcTime(String param) {
        // Only checks that the string is non-empty; in this stub no time is sent to any camera.
        if (TextUtils.isEmpty(param)) return w().fail(0, 14000, "illegal param");
        return true;
    }

    public boolean native_xmStartUpgrade(int id, String path) {
        return w().startUpgrade(id, path);
    }

    public boolean native_xmStopUpgrade(int id) {
        return w().stopUpgrade(id);
    }

    // ---- LAN search, bind, Wi-Fi config (binder classes) ----

    public boolean native_lanSearchStart(IXmOnLanSearchDevListener listener) {
        return w().lanSearch(listener);
    }

    public boolean native_lanSearchStop() {
        return w().endLanSearch();
    }

    public boolean native_lanIsSearching() {
        return w().isLanSearching();
    }

    /** 0 not bound, 1 bound to the logged-in account, 2 bound to another account; null on error. */
    public Integer native_getBindState(String uuid) {
        return w().bindState(uuid);
    }

    /** Binds a camera to the logged-in account; the app hears of it through the device-added event. */
    public XmDevice native_bindDevice(String uuid) {
        return w().bind(uuid);
    }

    /** Sends the Wi-Fi name and password to the cameras waiting for them; each that takes them answers to joined, then comes online on the LAN. */
    public boolean native_configWifiStart(String ssid, String psw, XmLinkType type, IXmOnLanSearchDevListener joined) {
        // The link type is ignored in this stub.
        return w().configWifi(ssid, psw, joined);
    }

    public boolean native_configWifiStop() {
        return w().stopWifi();
    }

    // ---- play controllers: created here, as the native side does (private constructors) ----

    public XmRealplayController native_xmGetRealplayController() {
        return controller(0, XmRealplayController.class);
    }

    public XmPlaybackController native_xmGetPlaybackController() {
        return controller(1, XmPlaybackController.class);
    }

    public XmFilePlayController native_xmGetFileplayController() {
        return controller(2, XmFilePlayController.class);
    }

    public XmPTZPlayController native_xmGetPTZPlayController() {
        return controller(3, XmPTZPlayController.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T controller(int slot, Class<T> type) {
        synchronized (controllers) {
            if (controllers[slot] == null) {
                try {
                    java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    controllers[slot] = c.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return (T) controllers[slot];
        }
    }
}
