/*
 * Callbacks from the timeline: play a file list, seek or pick a file, hide, and return to live.
 */
package com.pelrelio.activity.play;

import com.nordaren.core.model.XmRemoteFile;

import java.util.List;

public interface TimeLineListener {
    void onStopPlay();

    void onPlayFileList(List<XmRemoteFile> list);

    void onFileSelected(XmRemoteFile file, int position);

    void onFileSeek(XmRemoteFile file, int position);

    void onTimeLineHidden();

    void onPlaybackStopped();
}
