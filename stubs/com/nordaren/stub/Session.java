// Stand-in for the native play engine behind one play controller: camera lock, live / memory-card playback / file /
// cloud / picture play on a session thread pushing packets to the stream callback, stream switching, security,
// capture, record, playback position and PTZ moves.
package com.nordaren.stub;

import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.view.decoderView.stream.DecoderControl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Session {
    static final int FRAME_MS = 40;
    static final int[][] SIZES = {{1280, 720}, {1280, 720}, {640, 360}};
    static final byte[] JPG_MAGIC = {'X', 'M', 'J', '1'};

    private final StandIn w = StandIn.get();
    private final Object owner;
    private volatile OnSecurityListener securityListener;
    private volatile OnXmRecordEventListener recordListener;
    private volatile OnXmFileReadListener fileListener;
    private volatile XmSysDataDef.XmPlaybackPosCallback posCallback;
    private volatile String defaultPsw = "", customPsw = "";
    private volatile boolean feed = true, paused, open;
    private volatile Thread thread;
    private volatile int width = 1280, height = 720, seq, securityState;
    private volatile StandIn.Camera camera;
    private volatile Frames.Recording file;
    private volatile byte[] lastJpeg;
    private DataOutputStream record;
    private long recordStart;
    private int recordedWidth;
    private Xm3DPoint ptz;

    public Session(Object owner) {
        this.owner = owner;
    }

    // ---- listeners and passwords ----

    public void setSecurityListener(OnSecurityListener l) {
        securityListener = l;
    }

    public boolean setRecordListener(OnXmRecordEventListener l) {
        recordListener = l;
        return true;
    }

    public boolean setFileReadListener(OnXmFileReadListener l) {
        fileListener = l;
        return true;
    }

    public void setPosCallback(XmSysDataDef.XmPlaybackPosCallback cb) {
        posCallback = cb;
    }

    public boolean setSecurity(String psw, boolean isDefault) {
        if (isDefault) defaultPsw = psw == null ? "" : psw;
        else customPsw = psw == null ? "" : psw;
        return true;
    }

    public boolean clearSecurity() {
        defaultPsw = "";
        customPsw = "";
        return true;
    }

    public boolean setFeed(boolean on) {
        feed = on;
        return true;
    }

    // ---- camera side ----

    public boolean lock(int cameraId) {
        return w.lock(owner, cameraId);
    }

    public boolean unlock() {
        stopThread();
        return w.unlock(owner);
    }

    public XmSysDataDef.XmDeviceStartedInfo startLive(String devPara, int streamType) {
        StandIn.Camera c = w.locked(owner);
        if (c == null) return null;
        if (!c.devPara.equals(devPara)) return w.none(0, 50001, "device not exist");
        if (thread != null) return w.none(0, 500001, "already playing");
        size(1);
        camera = c;
        file = null;
        securityState = 0;
        startThread(() -> live(c));
        XmSysDataDef.XmDeviceStartedInfo info = new XmSysDataDef.XmDeviceStartedInfo();
        info.playCameraId = c.id;
        info.playNetType = c.lan ? 2 : 1;
        return info;
    }

    public boolean switchStream(int mode) {
        if (thread == null || camera == null) return w.fail(0, 12009, "not playing");
        if (mode < 0 || mode >= SIZES.length) return w.fail(0, 14000, "illegal param");
        size(mode);
        return true;
    }

    private void size(int mode) {
        width = SIZES[mode][0];
        height = SIZES[mode][1];
        seq = 0;
    }

    public boolean startPlayback(XmRemoteFile remote, int rposSec) {
        StandIn.Camera c = w.locked(owner);
        if (c == null) return false;
        long[] rec = w.recordingAt(c.id, remote.getStartTime().toMillis(false));
        if (rec == null) return false;
        stopThread();
        size(1);
        camera = c;
        file = null;
        securityState = 0;
        long from = rec[0] + Math.max(0, rposSec) * 1000L;
        startThread(() -> playback(c, rec, from));
        return true;
    }

    public boolean stop() {
        if (!open) return w.fail(0, 12009, "not playing");
        stopThread();
        return true;
    }

    public boolean pause(boolean p) {
        if (thread == null) return w.fail(0, 12009, "not playing");
        paused = p;
        return true;
    }

    public boolean move(int cameraId, Xm3DPoint point) {
        if (thread == null || camera == null || camera.id != cameraId) return w.fail(0, 12009, "not playing");
        ptz = point;
        return true;
    }

    public Xm3DPoint lastMove() {
        return ptz;
    }

    // ---- files ----

    public boolean playFile(String path) {
        Frames.Recording rec = Frames.read(new File(path));
        if (rec == null) return w.fail(0, 100005, "not a recording");
        return playRecording(rec, null);
    }

    public boolean playCloudFile(String path, long fromSec, long toSec) {
        Frames.Recording rec = Frames.read(new File(path));
        if (rec != null) return playRecording(rec, null);
        List<long[]> ranges = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.trim().split(" ");
                long b = Long.parseLong(p[0]), e = Long.parseLong(p[1]);
                if ((fromSec < 0 && toSec < 0) || (e >= fromSec && b <= toSec)) ranges.add(new long[]{b, e});
            }
        } catch (Exception e) {
            return w.fail(0, 100005, "no cloud file " + path);
        }
        if (ranges.isEmpty()) return w.fail(0, 60001, "no cloud file in range");
        Frames.Recording all = new Frames.Recording();
        for (long[] r : ranges) {
            for (int i = 0; i < 25; i++) {
                all.packets.add(Frames.packet(i == 0 ? Frames.I_FRAME : Frames.P_FRAME, 1280, 720, Frames.video(1280, 720, (int) r[0] + i, false)));
            }
        }
        return playRecording(all, ranges);
    }

    private boolean playRecording(Frames.Recording rec, List<long[]> ranges) {
        if (thread != null) return w.fail(0, 500001, "already playing");
        camera = null;
        file = rec;
        startThread(() -> fileLoop(rec, ranges));
        return true;
    }

    public boolean playJpg(String path) {
        byte[] jpg = readJpg(path);
        if (jpg == null) return false;
        if (thread != null) return w.fail(0, 500001, "already playing");
        camera = null;
        file = null;
        lastJpeg = jpg;
        startThread(() -> {
            int[] size = jpegSize(jpg);
            width = size[0];
            height = size[1];
            push(Frames.JPEG, jpg, false);
        });
        return true;
    }

    /** The plain JPEG in a picture file, after the password check for a protected one; null with the error set. */
    private byte[] readJpg(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return w.none(0, 100005, "no picture " + path);
        }
        if (data.length < 4 || !Arrays.equals(Arrays.copyOf(data, 4), JPG_MAGIC)) return data;
        ByteBuffer b = ByteBuffer.wrap(data, 4, data.length - 4);
        int security = b.getInt();
        byte[] psw = new byte[b.getShort()];
        b.get(psw);
        int code = check(security, new String(psw, StandardCharsets.UTF_8));
        if (code != 0) return w.none(0, code, "picture protected");
        return Arrays.copyOfRange(data, b.position(), data.length);
    }

    static int[] jpegSize(byte[] jpg) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpg));
            return new int[]{img.getWidth(), img.getHeight()};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    /** 0 when the session's passwords open a file of this security, else 100001 (default), 100003 (custom needed), 100004. */
    private int check(int security, String psw) {
        if (security == 0) return 0;
        if (security == 1) return psw.equals(defaultPsw) ? 0 : 100001;
        if (customPsw.isEmpty()) return 100003;
        return psw.equals(customPsw) ? 0 : 100004;
    }

    public boolean checkFile(String path) {
        Frames.Recording rec = Frames.read(new File(path));
        if (rec == null) return w.fail(0, 100005, "not a recording");
        int code = check(rec.security, rec.psw);
        return code == 0 || w.fail(0, code, "file protected");
    }

    public int securityType(String path, int video) {
        if (video == 1) {
            Frames.Recording rec = Frames.read(new File(path));
            if (rec == null) return w.fail(0, 100005, "not a recording") ? 0 : -1;
            return rec.security == 0 ? 0 : rec.security == 1 ? 100001 : 100003;
        }
        try {
            byte[] head = Arrays.copyOf(Files.readAllBytes(new File(path).toPath()), 8);
            if (!Arrays.equals(Arrays.copyOf(head, 4), JPG_MAGIC)) return 0;
            return ByteBuffer.wrap(head).getInt(4) == 1 ? 100001 : 100003;
        } catch (Exception e) {
            return w.fail(0, 100005, "no picture") ? 0 : -1;
        }
    }

    public XmJpgCheckAck checkJpg(String path) {
        XmJpgCheckAck ack = new XmJpgCheckAck();
        ack.setSecurityVersion(1);
        ack.setCheckRet(readJpg(path) != null);
        if (!ack.isCheckRet()) ack.setDecriptErrCode((int) w.lastError().errCode);
        return ack;
    }

    public boolean decryptFile(String from, String to) {
        Frames.Recording rec = Frames.read(new File(from));
        if (rec == null) return w.fail(0, 100005, "not a recording");
        int code = check(rec.security, rec.psw);
        if (code != 0) return w.fail(0, code, "file protected");
        rec.security = 0;
        rec.psw = "";
        try {
            Frames.write(new File(to), rec);
        } catch (Exception e) {
            return w.fail(0, 600010, "cannot write " + to);
        }
        fileEvent(4, 100, 100);
        fileEvent(1, rec.packets.size() * FRAME_MS, rec.packets.size() * FRAME_MS);
        return true;
    }

    public boolean decryptJpg(String from, String to) {
        byte[] jpg = readJpg(from);
        if (jpg == null) return false;
        try (FileOutputStream out = new FileOutputStream(to)) {
            out.write(jpg);
        } catch (Exception e) {
            return w.fail(0, 600010, "cannot write " + to);
        }
        return true;
    }

    // ---- capture and record ----

    public boolean capture(String path) {
        if (thread == null && lastJpeg == null) return w.fail(0, 13, "not playing");
        if (securityState != 0) return w.fail(0, 13, "stream encrypted");
        byte[] jpg = lastJpeg != null && camera == null && file == null ? lastJpeg : Frames.jpeg(width, height, seq);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpg);
        } catch (Exception e) {
            return w.fail(0, 12, "cannot write " + path);
        }
        return true;
    }

    public byte[] jpgTail() {
        byte[] jpg = lastJpeg;
        return jpg == null ? new byte[0] : Arrays.copyOfRange(jpg, Math.max(0, jpg.length - 16), jpg.length);
    }

    public synchronized boolean startRecord(String path) {
        if (thread == null) return w.fail(0, 12009, "not playing");
        if (record != null) return w.fail(0, 500001, "already recording");
        StandIn.Camera c = camera;
        Frames.Recording f = file;
        int security = c != null ? c.encLevel : f != null ? f.security : 0;
        String psw = c != null ? c.psw : f != null ? f.psw : "";
        if (c != null && security == 1) {
            // Local recordings of a camera on its default password carry the account's version-0 default password,
            // the one the file player derives for them.
            psw = com.nordaren.core.settings.PasswordHelper.generateDefaultPsw(0,
                    com.nordaren.core.sys.DeviceManager.getInstance().xmGetCurAccount().getmUsername(), null);
        }
        try {
            record = Frames.create(new File(path), security, psw, c != null && security == 1 ? 0 : 1);
        } catch (Exception e) {
            return w.fail(0, 600010, "cannot write " + path);
        }
        recordStart = System.currentTimeMillis();
        recordedWidth = width;
        return true;
    }

    public synchronized long stopRecord() {
        if (record == null) {
            w.fail(0, 12010, "not recording");
            return 0;
        }
        try {
            record.close();
        } catch (Exception ignored) {
        }
        record = null;
        return Math.max(1, System.currentTimeMillis() - recordStart);
    }

    private synchronized void recordPacket(Frames.Packet p) {
        if (record == null) return;
        try {
            Frames.append(record, p);
        } catch (Exception e) {
            record = null;
        }
        if (p.width != 0 && p.width != recordedWidth) {
            recordedWidth = p.width;
            OnXmRecordEventListener l = recordListener;
            if (l != null) l.onRecordFormatChange();
        }
    }

    // ---- the session thread ----

    private void startThread(Runnable body) {
        paused = false;
        open = true;
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                android.util.Log.e("XmStandIn", "session", e);
            } finally {
                synchronized (Session.this) {
                    if (thread == Thread.currentThread()) thread = null;
                }
            }
        }, "xm stand-in session");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    private void stopThread() {
        Thread t = thread;
        thread = null;
        open = false;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private boolean alive() {
        if (thread != Thread.currentThread()) return false;
        try {
            Thread.sleep(FRAME_MS);
            while (paused && thread == Thread.currentThread()) Thread.sleep(FRAME_MS);
        } catch (InterruptedException e) {
            return false;
        }
        return thread == Thread.currentThread();
    }

    private void live(StandIn.Camera c) {
        int n = 0;
        while (alive()) {
            if (!c.online || c.lockedBy != owner) {
                w.post(XmSysEventDistributor.EVENT_PLAY_DISCONNECT, null);
                return;
            }
            security(c);
            videoFrame(n++);
        }
    }

    private void playback(StandIn.Camera c, long[] rec, long from) {
        long total = rec[1] - rec[0];
        int n = 0;
        for (long t = from; t < rec[1]; t += 1000) {
            if (!alive()) return;
            security(c);
            videoFrame(n++);
            XmSysDataDef.XmPlaybackPosCallback cb = posCallback;
            if (cb != null) cb.onPlaybackPos((int) ((t - rec[0]) * 100 / total));
        }
        XmSysDataDef.XmPlaybackPosCallback cb = posCallback;
        if (cb != null) cb.onPlaybackPos(-1);
    }

    private void fileLoop(Frames.Recording rec, List<long[]> ranges) {
        long total = (long) rec.packets.size() * FRAME_MS;
        int code = check(rec.security, rec.psw);
        while (code != 0) {
            fileEvent(code == 100001 ? 5 : code == 100003 ? 7 : 8, 0, total);
            int asked = code;
            while ((code = check(rec.security, rec.psw)) == asked) {
                if (!alive()) return;
            }
        }
        fileEvent(0, 0, total);
        for (int i = 0; i < rec.packets.size(); i++) {
            if (!alive()) return;
            Frames.Packet p = rec.packets.get(i);
            if (p.width != 0) {
                width = p.width;
                height = p.height;
            }
            if (ranges != null && i > 0 && i % 25 == 0) {
                XmFileReadEvent next = event(13, (long) i * FRAME_MS, total);
                next.setmNextExitFileName(String.valueOf(ranges.get(i / 25)[0]));
                fire(next);
            }
            push(p.type, p.data, false);
            if (i % 10 == 0) fileEvent(2, (long) (i + 1) * FRAME_MS, total);
        }
        fileEvent(1, total, total);
    }

    private void security(StandIn.Camera c) {
        int state;
        if (c.encLevel == 0) state = 0;
        else if (c.encLevel == 1) state = c.psw.equals(defaultPsw) ? 0 : 2;
        else state = customPsw.isEmpty() ? 3 : c.psw.equals(customPsw) ? 0 : 4;
        if (state != securityState) {
            securityState = state;
            OnSecurityListener l = securityListener;
            if (l != null) l.onSecurityNotify(new XmSecurityEvent(state, c.securityVersion));
        }
    }

    private void videoFrame(int n) {
        int s = seq++;
        boolean encrypted = securityState != 0;
        push(s % 10 == 0 ? Frames.I_FRAME : Frames.P_FRAME, Frames.video(width, height, s, encrypted), encrypted);
        if (n % 2 == 0) push(Frames.AUDIO, Frames.audio(n / 2), encrypted);
    }

    private void push(int type, byte[] data, boolean encrypted) {
        Frames.Packet p = Frames.packet(type, type == Frames.AUDIO ? 0 : width, type == Frames.AUDIO ? 0 : height, data);
        recordPacket(p);
        DecoderControl cb = w.streamCallback();
        if (!feed || cb == null || !cb.isReadyToCallback(type)) return;
        XmSysDataDef.XmPlayStreamInfo info = new XmSysDataDef.XmPlayStreamInfo();
        info.buff = data;
        info.buffersize = data.length;
        info.streamType = type;
        info.width = p.width;
        info.height = p.height;
        info.encryptType = encrypted ? 1 : 0;
        cb.onPlayStreamCallback(info);
    }

    private XmFileReadEvent event(int type, long cur, long total) {
        XmFileReadEvent e = new XmFileReadEvent();
        e.setmEventType(type);
        e.setCurMs(cur);
        e.setTotalMs(total);
        return e;
    }

    private void fileEvent(int type, long cur, long total) {
        fire(event(type, cur, total));
    }

    private void fire(XmFileReadEvent e) {
        OnXmFileReadListener l = fileListener;
        if (l != null) l.onFileReadEvent(e);
    }

    /** Writes a picture file as a camera with this security would: plain JPEG, or 'XMJ1' + security + password + JPEG. */
    public static void writePicture(File file, byte[] jpg, int security, String psw) throws java.io.IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            if (security != 0) {
                out.write(JPG_MAGIC);
                out.writeInt(security);
                out.writeUTF(psw);
            }
            out.write(jpg);
        }
    }
}
