/*
 * Playback contract combining the base, capture and record controls with local file, JPG, alarm
 * JPG and cloud file playback. It also covers security checks and decryption of files and JPGs,
 * and listener registration for reads, decoded JPGs and cloud downloads. Play calls take a
 * DecoderView and return an int, and stop calls take an int playid.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmCloudFileInfo;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.view.decoderView.DecoderView;

public interface IXmFilePlayCtrl extends INordaRenCtrl, INordaRenCaptureCtrl, INordaRenRecordCtrl {
    boolean pause();

    boolean resume();

    boolean isFileplaying();

    boolean isCloudFileplaying();

    boolean pauseCloud();

    boolean resumeCloud();

    boolean isJpgPlaying();

    int getFileSecurityType(String filename);

    int getJpgSecurityType(String filename);

    int checkSecurityFile(String filename);

    XmJpgCheckAck checkJpg(String filename);

    boolean stopFile(int playid);

    boolean stopJpg(int playid);

    boolean isDecrypting();

    boolean startDecryptionFile(String filename, String toFilename);

    boolean decryptionJpg(String filename, String toFilename);

    boolean finishDecryptionFile();

    boolean stopCloudFile(int playid);

    /**
     * Alarm JPG calls take a camera id per call, while the other calls use the one set by
     * setCurCameraId.
     */
    XmJpgCheckAck checkAlarmJpg(int cameraId, String filename);

    int playAlarmJpg(int cameraId, DecoderView view, String filename);

    int playJpg(DecoderView view, String filename);

    int playFile(DecoderView view, String filename);

    int playCloudFile(DecoderView view, XmCloudFileInfo info);

    int playOneCloudFile(DecoderView view, String filename);

    void registerFileReadListener(OnXmFileReadListener listener);

    void unregisterFileReadListener(OnXmFileReadListener listener);

    void registerOnJpgDecodedListener(OnJpgDecodedListener listener);

    void unregisterOnJpgDecodedListener(OnJpgDecodedListener listener);

    void registerOnCloudFileDownListener(OnCloudFileDownLoadListener listener);

    /**
     * Unlike the other unregister calls, this one takes no listener argument.
     */
    void unregisterOnCloudFileDownListener();

    boolean jumpToNextCFile();

    void setCurCameraId(int cameraId);
}
