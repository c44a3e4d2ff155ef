/*
 * Playback control for recorded XmRemoteFile items, adding the INordaRen control, capture and
 * record contracts. xmStartPlayback draws into a DecoderView from position rpos and reports an
 * Integer through OnXmListener. xmContinewPlayback and xmStop work on an existing play id, and
 * cache-position and security callbacks are attached separately.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.DecoderView;

public interface IXmPlaybackCameraCtrl extends INordaRenCtrl, INordaRenCaptureCtrl, INordaRenRecordCtrl {
    boolean xmStartPlayback(DecoderView sv, int cameraId, XmRemoteFile fileInfo, int rpos, OnXmListener<Integer> listener);

    boolean xmContinewPlayback(int playid, XmRemoteFile fileInfo, int rpos, OnXmListener<Integer> listener);

    boolean xmStop(int playid);

    boolean isPlaying();

    boolean isPlayProcessing();

    void xmSetPlaybackCachePosListener(XmSysDataDef.XmPlaybackPosCallback cb);

    boolean xmAddSecurityListener(OnSecurityListener listener);

    boolean xmRemoveSecurityListener(OnSecurityListener listener);
}
