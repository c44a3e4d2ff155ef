/*
 * Routes incoming play-stream packets to audio, video and JPEG decoders, all attached to one
 * render target. registerRenderTarget tears down the previous decoders and target, then creates
 * the set chosen by DecoderType. onPlayStreamCallback dispatches each packet by stream type and,
 * for video, picks hardware or FFmpeg decoding packet by packet. Hardware failures reported
 * through onDecodeFailure are stored by camera id or file name plus frame size in a static list
 * shared by all instances, so later matching streams go straight to software. A BitrateMonitor is
 * started in startDecode, stopped in stopDecode and unitDecode, and fed packet byte sizes.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.view.decoderView.api.DecoderControl;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class VideoDecoderRenderer implements DecoderControl, StreamSink {
    private VideoDecoder videoDecoder;
    private AudioDecoder audioDecoder;
    private SoftwareDecoder softwareDecoder;
    private JpegDecoder jpegDecoder;

    private RenderTarget renderTarget;
    private boolean streamStarted;
    private OnGetDetailStreamListener detailStreamListener;
    private OnJpgDecodedListener jpgDecodedListener;
    private BitrateMonitor bitrateMonitor = new BitrateMonitor();
    private String fileName;
    private int cameraId;
    /**
     * Static with no removal here, so entries persist and are seen by every instance.
     */
    static List<DecodeErrorRecord> failedDecodes = new ArrayList<>();

    /**
     * Identifies a failed stream by either cameraId or fileName plus width and height. Each
     * constructor leaves the other identity at its default.
     */
    static class DecodeErrorRecord {
        int cameraId;
        int width;
        int height;
        String fileName;

        DecodeErrorRecord(int cameraId, int width, int height) {
            this.cameraId = cameraId;
            this.width = width;
            this.height = height;
        }

        DecodeErrorRecord(String fileName, int width, int height) {
            this.fileName = fileName;
            this.width = width;
            this.height = height;
        }

        public boolean matchesCamera(int cameraId, int width, int height) {
            return this.cameraId == cameraId && this.width == width && this.height == height;
        }

        public boolean matchesFile(String fileName, int width, int height) {
            return TextUtils.equals(this.fileName, fileName) && this.width == width && this.height == height;
        }
    }

    /**
     * Camera id and file name exclude each other: setting one resets the other. A camera id of 0
     * means the file name is used instead.
     */
    public void setCameraId(int id) {
        this.fileName = "";
        this.cameraId = id;
    }

    @Override
    public void onDecodeFailure(int width, int height) {
        Logger2.log("HardDecodeErr", "====onDecodeFailure==wid:" + Integer.toString(width) + " hei:" + Integer.toString(height));
        for (DecodeErrorRecord failedDecode : failedDecodes) {
            if (this.cameraId != 0 ? failedDecode.matchesCamera(this.cameraId, width, height) : !TextUtils.isEmpty(this.fileName) && failedDecode.matchesFile(this.fileName, width, height)) {
                return;
            }
        }
        if (this.cameraId != 0) {
            DeviceManager.getInstance().getLogger().log("==HardDecodeErrInfo add cameraid:{} wid:{} hei:{}", Integer.valueOf(this.cameraId), Integer.valueOf(width), Integer.valueOf(height));
            failedDecodes.add(new DecodeErrorRecord(this.cameraId, width, height));
        } else if (!TextUtils.isEmpty(this.fileName)) {
            DeviceManager.getInstance().getLogger().log("==HardDecodeErrInfo add mFilename:{} wid:{} hei:{}", this.fileName, Integer.valueOf(width), Integer.valueOf(height));
            failedDecodes.add(new DecodeErrorRecord(this.fileName, width, height));
        }
        Logger2.log("HardDecodeErr", "onDecodeFailure wid:" + Integer.toString(width) + " hei:" + Integer.toString(height));
    }

    /**
     * Resetting streamStarted makes the new listener receive onGetStream on the next type 0 video
     * packet.
     */
    public void setDetailStreamListener(OnGetDetailStreamListener listener) {
        this.detailStreamListener = listener;
        this.streamStarted = false;
    }

    public void setJpgDecodedListener(OnJpgDecodedListener listener) {
        this.jpgDecodedListener = listener;
    }

    public void setStreamRateListener(OnStreamRateListener listener) {
        bitrateMonitor.setListener(listener);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.cameraId = 0;
    }

    @Override
    public boolean initDecode() {
        boolean allInit = true;
        if (audioDecoder != null) allInit = audioDecoder.initDecode();
        if (videoDecoder != null) allInit = allInit && videoDecoder.initDecode();
        if (softwareDecoder != null) allInit = allInit && softwareDecoder.initDecode();

        DeviceManager.getInstance().getLogger().log("==init_decode");
        return allInit;
    }

    @Override
    public boolean startDecode() {
        bitrateMonitor.start();

        if (audioDecoder != null) audioDecoder.startDecode();
        if (videoDecoder != null) videoDecoder.startDecode();
        if (softwareDecoder != null) softwareDecoder.startDecode();

        DeviceManager.getInstance().getLogger().log("==start_decode");
        return true;
    }

    @Override
    public boolean pauseDecode(boolean pause) {
        boolean allSuc = false;
        if (audioDecoder != null) {
            allSuc = audioDecoder.pauseDecode(pause);
        }
        if (videoDecoder != null) {
            allSuc = allSuc && videoDecoder.pauseDecode(pause);
        }
        if (softwareDecoder != null) {
            allSuc = allSuc && softwareDecoder.pauseDecode(pause);
        }
        DeviceManager.getInstance().getLogger().log("==pause_decode　{}", Boolean.valueOf(pause));
        return allSuc;
    }

    @Override
    public boolean stopDecode() {
        boolean allSuc = false;
        bitrateMonitor.stop();

        if (audioDecoder != null) {
            allSuc = audioDecoder.stopDecode();
        }
        if (videoDecoder != null) {
            allSuc = allSuc && videoDecoder.stopDecode();
        }
        if (softwareDecoder != null) {
            allSuc = allSuc && softwareDecoder.stopDecode();
        }
        DeviceManager.getInstance().getLogger().log("==stop_decode");

        return allSuc;
    }

    /**
     * Returns false when registerRenderTarget created no audio decoder.
     */
    public boolean isAudioDecoding() {
        return audioDecoder == null ? false : audioDecoder.isAudioDecoding();
    }

    /**
     * Returns false when no audio decoder exists; otherwise it forwards the flag and returns true.
     */
    public boolean setAudioEnable(boolean enable) {
        if (audioDecoder != null) {
            audioDecoder.setAudioEnable(enable);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean unitDecode() {
        boolean allSuc = false;
        bitrateMonitor.stop();

        if (audioDecoder != null) allSuc = audioDecoder.unitDecode();
        if (videoDecoder != null) allSuc = allSuc && videoDecoder.unitDecode();
        if (softwareDecoder != null) allSuc = allSuc && softwareDecoder.unitDecode();

        DeviceManager.getInstance().getLogger().log("==unit_decode");
        return allSuc;
    }

    /**
     * Always tears down the previous target and decoders first. Any video type creates both the
     * hardware and the FFmpeg decoder, because onPlayStreamCallback decodes video only when both
     * exist; AllDecoder creates all four decoders. Returns true in every case.
     */
    public boolean registerRenderTarget(RenderTarget renderTarget, DecoderType type) {
        boolean suc = true;
        unregisterRenderTarget();
        videoDecoder = null;
        softwareDecoder = null;
        audioDecoder = null;
        jpegDecoder = null;
        this.renderTarget = renderTarget;
        this.renderTarget.setDecoder(this);
        if (type == DecoderType.VedioDecoder || type == DecoderType.VedioAndAudioDecoder || type == DecoderType.AllDecoder) {
            videoDecoder = new HardwareVideoDecoder(renderTarget, this);
            softwareDecoder = new XmFFmpegDecoder(renderTarget);
        }

        if (type == DecoderType.AudioDecoder || type == DecoderType.VedioAndAudioDecoder || type == DecoderType.AllDecoder) {
            audioDecoder = new XmAudioDecoder();
        }

        if (type == DecoderType.JpegDecoder || type == DecoderType.AllDecoder) {
            jpegDecoder = new JpegDecoderImpl(this.renderTarget);
        }

        streamStarted = false;
        DeviceManager.getInstance().getLogger().log("==registerRenderTarget");
        return suc;
    }

    /**
     * Each decoder is stopped before being uninitialized. The old target is detached and asked to
     * rebuild its surfaces without waiting. The decoder fields themselves are left set;
     * registerRenderTarget nulls them afterwards.
     */
    public boolean unregisterRenderTarget() {
        DeviceManager.getInstance().getLogger().log("==unregisterRenderTarget begin");
        if (videoDecoder != null) {
            videoDecoder.stopDecode();
            videoDecoder.unitDecode();
        }
        DeviceManager.getInstance().getLogger().log("==unregisterRenderTarget mVedioDecoder stoped");
        if (softwareDecoder != null) {
            softwareDecoder.stopDecode();
            DeviceManager.getInstance().getLogger().log("==unregisterRenderTarget mFFmpegDecoder stop_decode");
            softwareDecoder.unitDecode();
        }
        DeviceManager.getInstance().getLogger().log("==unregisterRenderTarget mFFmpegDecoder stoped");
        if (audioDecoder != null) {
            audioDecoder.stopDecode();
            audioDecoder.unitDecode();
        }
        DeviceManager.getInstance().getLogger().log("==unregisterRenderTarget mAudioDecoder stoped");

        if (jpegDecoder != null) {
            jpegDecoder.stopDecode();
            jpegDecoder.unitDecode();
        }

        DeviceManager.getInstance().getLogger().log("==unregisterRenderTarget mJpgDecoder stoped " + renderTarget);

        if (renderTarget != null) {
            renderTarget.setDecoder(null);
            renderTarget.rebuildTextureSurface(false);
            renderTarget = null;
        }

        DeviceManager.getInstance().getLogger().log("==unregisterRenderTarget");
        return true;
    }

    @Override
    public boolean isReadyToCallback(int type) {
        boolean ret = true;
        switch (type) {
            case 2:
            case 3:
                if (audioDecoder != null) ret = audioDecoder.isReady();
                break;
        }

        return ret;
    }

    /**
     * Returns false when the lowercased manufacturer and model strings match one of the fixed
     * entries, otherwise true.
     */
    private boolean isHardDecodeAllowed() {
        String phoneModel = Build.MODEL;
        String phoneManufacturer = Build.MANUFACTURER;
        if (phoneManufacturer.toLowerCase().equals("huawei") && phoneModel.toLowerCase().equals("huawei caz-al10")) {
            return false;
        } else if (phoneModel.toLowerCase().equals("oppo r9s")) {
            return false;
        } else if (phoneModel.toLowerCase().equals("vivo x9l")) {
            return false;
        } else if (phoneModel.toLowerCase().equals("oppo r11t")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isVedioNeedSoftDecoder(XmSysDataDef.XmPlayStreamInfo streamIfo) {
        if (!AppFlags.isSoftDecodeForced()) {
            boolean failedBefore;
            for (DecodeErrorRecord failedDecode : failedDecodes) {
                if (this.cameraId != 0) {
                    failedBefore = failedDecode.matchesCamera(this.cameraId, streamIfo.width, streamIfo.height);
                    if (failedBefore) {
                        return true;
                    }
                } else if (!TextUtils.isEmpty(this.fileName)) {
                    failedBefore = failedDecode.matchesFile(this.fileName, streamIfo.width, streamIfo.height);
                    if (failedBefore) {
                        return true;
                    }
                }
            }

            return streamIfo.width == 1792 && streamIfo.height == 1536 && !this.isHardDecodeAllowed();
        } else {
            return true;
        }
    }

    @Override
    public boolean onPlayStreamCallback(XmSysDataDef.XmPlayStreamInfo xmPlayStreamInfo) {
        boolean ret = false;
        try {
            byte[] currentBuff = null;
            // Copies the first buffersize bytes into a new array and replaces buff with it, but
            // only when no byteBuffer is set. Audio bytes are counted only when this copy
            // happened.
            if (xmPlayStreamInfo.buffersize > 0 && xmPlayStreamInfo.byteBuffer == null && xmPlayStreamInfo.buff != null) {
                currentBuff = new byte[xmPlayStreamInfo.buffersize];
                System.arraycopy(xmPlayStreamInfo.buff, 0, currentBuff, 0, xmPlayStreamInfo.buffersize);
                xmPlayStreamInfo.buff = currentBuff;
            }

            if (xmPlayStreamInfo.streamType == 2) {
                ret = this.audioDecoder == null ? true : this.audioDecoder.decode(xmPlayStreamInfo);
                if (currentBuff != null) {
                    this.bitrateMonitor.addAudioBytes(currentBuff.length);
                }
            } else if (xmPlayStreamInfo.streamType == 3) {
                ret = this.audioDecoder == null ? true : this.audioDecoder.decode(xmPlayStreamInfo);
                if (currentBuff != null) {
                    this.bitrateMonitor.addAudioBytes(currentBuff.length);
                }
            } else if (xmPlayStreamInfo.streamType == 0 || xmPlayStreamInfo.streamType == 1) {
                if (xmPlayStreamInfo.streamType == 0) {
                    // onGetStream fires on the first type 0 packet after each listener or target
                    // registration; onGetDetailStream fires on every type 0 packet.
                    if (!this.streamStarted && this.detailStreamListener != null) {
                        this.detailStreamListener.onGetStream();
                        this.streamStarted = true;
                    }
                    if (this.detailStreamListener != null) {
                        this.detailStreamListener.onGetDetailStream(0, xmPlayStreamInfo.encryptType);
                    }
                    LoginTracker.updateAction(ActionType.Realplay, new LogParam("iframecount", ""));
                    LoginTracker.updateAction(ActionType.Playback, new LogParam("iframecount", ""));
                } else {
                    LoginTracker.updateAction(ActionType.Realplay, new LogParam("pframecount", ""));
                    LoginTracker.updateAction(ActionType.Playback, new LogParam("pframecount", ""));
                }
                // Without both video decoders the packet returns true without decoding. With
                // encryptType 1 neither decoder runs and ret stays false. The target is then told
                // the stream is encrypted, which makes TextureRenderer clear the screen and return
                // in onDrawFrame.
                if (this.videoDecoder != null && this.softwareDecoder != null) {
                    ret = false;
                    if (xmPlayStreamInfo.encryptType != 1) {
                        if (this.isVedioNeedSoftDecoder(xmPlayStreamInfo)) {
                            // Switching to software stops the hardware decoder first. Draw mode 2
                            // is requested unless the FFmpeg decoder reports status 1.
                            this.videoDecoder.stopDecode();
                            this.softwareDecoder.startDecode();
                            ret = this.softwareDecoder.decode(xmPlayStreamInfo);
                            if (this.renderTarget != null && this.softwareDecoder.getStatus() != 1) {
                                this.renderTarget.setDecodeWithFFmpeg(true);
                            }
                        } else {
                            // When stopping the FFmpeg decoder returns true, the target's surfaces
                            // are rebuilt and this thread waits for that before the hardware
                            // decoder starts.
                            if (this.softwareDecoder.stopDecode() && this.renderTarget != null) {
                                this.renderTarget.rebuildTextureSurface(true);
                            }

                            this.videoDecoder.startDecode();
                            ret = this.videoDecoder.decode(xmPlayStreamInfo);
                            if (this.renderTarget != null) {
                                this.renderTarget.setDecodeWithFFmpeg(false);
                            }
                        }
                    }

                    if (this.renderTarget != null) {
                        this.renderTarget.setEncryption(xmPlayStreamInfo.encryptType == 1);
                    }
                } else {
                    ret = true;
                }

                // Counted from buffersize for every video packet, including encrypted and
                // undecoded ones.
                this.bitrateMonitor.addVideoBytes(xmPlayStreamInfo.buffersize);
            } else if (xmPlayStreamInfo.streamType == 8) {
                // With a JPEG decoder present ret stays false, and the decoded bitmap goes to the
                // listener when one is set.
                if (this.jpegDecoder == null) {
                    ret = true;
                } else {
                    Bitmap bitmap = this.jpegDecoder.decodeJpeg(xmPlayStreamInfo);
                    if (this.jpgDecodedListener != null) {
                        this.jpgDecodedListener.onJpgDecoded(bitmap);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = true;
        }
        return ret;
    }

    /**
     * Does nothing when no target is registered.
     */
    public void setRenderEnable(boolean bEnable) {
        if (this.renderTarget != null) {
            this.renderTarget.setRenderEnable(bEnable);
        }

    }

    /**
     * Selects which decoders registerRenderTarget creates; the constant names are matched exactly
     * as spelled.
     */
    public enum DecoderType {
        VedioDecoder,
        AudioDecoder,
        VedioAndAudioDecoder,
        JpegDecoder,
        AllDecoder
    }
}
