/*
 * Live-view control for one camera, adding the INordaRen control, capture and record contracts.
 * xmStart decodes into a DecoderView and reports through OnXmStartResultListener, whose onStartSuc
 * carries a playId, and xmStop takes a play id. xmSwitchStream changes the XmStreamMode,
 * getStreamMode reads it back, and OnStreamModeChangeListener instances can be registered for
 * changes. Capture, thumbnail and JPEG-tail calls work on files and byte data.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.view.decoderView.DecoderView;

public interface IXmRealplayCameraCtrl extends INordaRenCtrl, INordaRenCaptureCtrl, INordaRenRecordCtrl {
    boolean xmStart(DecoderView decoderView, int cameraId, int streamType, OnXmStartResultListener listener);

    boolean xmStop(int playid);

    boolean xmSwitchStream(XmStreamMode value, OnXmSimpleListener listener);

    XmStreamMode getStreamMode();

    boolean isPlaying();

    boolean isPlayProcessing();

    boolean xmAddSecurityListener(OnSecurityListener listener);

    boolean xmRemoveSecurityListener(OnSecurityListener listener);

    boolean xmCapture(String pathname, String dirPath, int wanted, int requestid, int quality, OnXmListener<String> listener);

    boolean xmThumbnail(String mediaPath, String createfilename, String cachDir, OnXmListener<String> callBack);

    byte[] xmGetJpgTail();

    void registerOnStreamModeChangeListener(OnStreamModeChangeListener listener);

    void unregisterOnStreamModeChangeListener(OnStreamModeChangeListener listener);
}
