/*
 * Shows a camera's recordings on a draggable timeline and turns the user's gestures into playback
 * requests. onRangeChange loads either the memory-card file list for the visible span or the cloud
 * day indexes. Both kinds of result go through addFiles, which dedupes them, marks them on the
 * timeline and maps each range back to its file, so that onEnterPlayback can pick what to play
 * when a drag ends over a recording. playAt stores a pending time that onSizeChanged or addFiles
 * completes. Cloud playback runs through startPlaybackList and can be undone by reset under one
 * lock. stopTimeLine silences every later callback and retry.
 */
package com.pelrelio.activity.play;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.myutil.PrivacyText;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudFileInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.IXmDecoderView;
import com.nordaren.core.view.widget.timeline.LiveListener;
import com.nordaren.core.view.widget.timeline.NoFileListener;
import com.nordaren.core.view.widget.timeline.PlaybackListener;
import com.nordaren.core.view.widget.timeline.RangeListener;
import com.nordaren.core.view.widget.timeline.TimeRange;
import com.nordaren.core.view.widget.timeline.TimelineView;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timeline of the play pages. It lists the camera's recordings (memory card, or the cloud when the
 * page was opened with NeedPlayCloud) for the span the timeline shows and turns the user's drags
 * into TimeLineListener calls: a recording under the center line seeks or moves playback, the
 * point past now returns to live.
 */
public class XmTimeLineFragment extends BaseFragment implements RangeListener, PlaybackListener, LiveListener, NoFileListener {
    private int cameraId;
    private TimeLineListener timeLineListener;
    private TimelineHostView hostView;
    private TimelineView timeline;
    private TextView modeText;
    private TextView dateText;
    private boolean cloudMode;
    /**
     * volatile because touches read these flags on the UI thread while network callbacks and
     * callers may write them from other threads.
     */
    private volatile boolean controlsEnabled = true;
    /**
     * Decides in onEnterPlayback whether a file is reported as selected or as a seek target.
     */
    private volatile boolean playing = false;
    private volatile boolean dragging = false;
    private volatile boolean stopped = false;
    /**
     * listStarting and cloudPlayId change only under the fragment's own monitor, so reset and the
     * worker in startPlaybackList can never both miss a play that was just started.
     */
    private volatile boolean listStarting = false;
    /**
     * Id of the cloud file play this timeline started, or -1 when there is none.
     */
    private volatile int cloudPlayId = -1;
    /**
     * Time in ms that playAt still has to play, or -1 when nothing is pending.
     */
    private long pendingPlayMs = -1;
    /**
     * Keyed by identity, so only the exact TimeRange objects that addFiles handed to
     * addMergedSignRects find their file again.
     */
    private final Map<TimeRange, XmRemoteFile> rangeFiles = new IdentityHashMap<>();
    /**
     * Dedup keys of the form fileName@startMillis; a listing that repeats a file adds nothing.
     */
    private final Set<String> knownFiles = new HashSet<>();
    private final List<TimeRange> fileSpans = new ArrayList<>();
    private final List<XmRemoteFile> cloudFiles = new ArrayList<>();
    /**
     * Days whose cloud index is loading or loaded. A date is claimed before the download starts
     * and removed on failure, so the same day is never fetched twice at once but can be tried
     * again later.
     */
    private final Set<String> loadedCloudDays = ConcurrentHashMap.newKeySet();
    /**
     * Compact date to the local index file path; only days whose index download succeeded have an
     * entry, and startPlaybackList reads it.
     */
    private final Map<String, String> cloudIndexPaths = new ConcurrentHashMap<>();
    private XmCloudCredentialInfo cloudCredential;

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setTimeLineListener(TimeLineListener listener) {
        this.timeLineListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_line, container, false);
        modeText = (TextView) view.findViewById(R.id.tv_timeline_mode);
        dateText = (TextView) view.findViewById(R.id.tv_timeline_date);
        // The intent extra picks cloud mode once; when it is absent the memory-card list is used.
        cloudMode = getActivity().getIntent().getBooleanExtra("NeedPlayCloud", false);
        hostView = new TimelineHostView(getActivity());
        timeline = hostView.timeline;
        timeline.setRangeListener(this);
        timeline.setPlaybackListener(this);
        timeline.setLiveListener(this);
        timeline.setNoFileListener(this);
        FrameLayout timelineContainer = (FrameLayout) view.findViewById(R.id.timeline_view_container);
        // The host view fills the container; its first onSizeChanged gives the timeline its
        // bounds.
        timelineContainer.addView(hostView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setModeText(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (modeText != null) {
                    modeText.setText(resId);
                }
            }
        });
    }

    /**
     * True while a cloud file list is being started or plays through this timeline.
     */
    public boolean isTimeLineBusy() {
        // listStarting covers the gap between the startPlaybackList call and the worker's result,
        // and cloudPlayId covers the play itself.
        return listStarting || cloudPlayId >= 0;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Stops the cloud file list this timeline started and leaves the playing state.
     */
    public void reset() {
        // Same monitor as the worker in startPlaybackList: clearing listStarting here makes a list
        // that is still starting stop itself once playCloudFile returns.
        synchronized (this) {
            listStarting = false;
            int playId = cloudPlayId;
            if (playId >= 0) {
                cloudPlayId = -1;
                xmSystem.xmGetFilePlayController().stopCloudFile(playId);
            }
            playing = false;
        }
        dragging = false;
    }

    /**
     * The page is leaving: no more listener calls and no more loading.
     */
    public void stopTimeLine() {
        stopped = true;
        // The null token removes every pending runnable, including the one-second retries and a
        // posted pending play; network callbacks that are still running are held back by stopped.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Centers the timeline on timeMs and plays the recording found there once the day's list has
     * arrived. Before the timeline has a size the request waits for its first layout.
     */
    public void playAt(long timeMs) {
        pendingPlayMs = timeMs;
        // Before the first layout the width is 0; onSizeChanged then calls startPendingPlay.
        if (hostView != null && hostView.getWidth() > 0) {
            startPendingPlay();
        }
    }

    private void startPendingPlay() {
        timeline.setCenterTime(pendingPlayMs);
        Time center = timeline.getCenterTime();
        Time begin = new Time();
        // Time.set takes second, minute, hour, monthDay, month, year, so a center at 14:30 gives
        // 00:00:00 to 23:59:59 of that day, and the whole day is loaded.
        begin.set(0, 0, 0, center.monthDay, center.month, center.year);
        Time end = new Time();
        end.set(59, 59, 23, center.monthDay, center.month, center.year);
        showCenterDate();
        hostView.invalidate();
        // Loads the day directly instead of waiting for the timeline to report a range; addFiles
        // then resolves the pending play.
        onRangeChange(begin, end);
    }

    /**
     * Plays a list of cloud files from the first one on, through the index of the first file's
     * day; the file player moves on to the next file by itself. The listener hears the result on a
     * worker thread.
     */
    public void startPlaybackList(final List<XmRemoteFile> list, final IXmDecoderView view, final int cameraId, final OnXmSimpleListener listener) {
        listStarting = true;
        RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmCloudFileInfo info = new XmCloudFileInfo();
                info.setCameraId(cameraId);
                // The list must not be empty, since get(0) would throw; the index path comes from
                // the first file's day and is present only if that day's index was downloaded.
                info.setIndexPath(cloudIndexPaths.get(TimeUtils.formatDateCompact(list.get(0).getStartTime().toMillis(false))));
                info.setmCredentialInfo(cloudCredential);
                info.setXmRemoteFiles(list);
                // A negative id means the play did not start.
                int playId = xmSystem.xmGetFilePlayController().playCloudFile(view, info);
                boolean cancelled;
                synchronized (XmTimeLineFragment.this) {
                    cancelled = !listStarting;
                    if (cancelled) {
                        // reset ran while the list was starting: stop what just began, and report
                        // an error so the caller releases its lock.
                        if (playId >= 0) {
                            xmSystem.xmGetFilePlayController().stopCloudFile(playId);
                        }
                    } else {
                        listStarting = false;
                        if (playId >= 0) {
                            cloudPlayId = playId;
                            // playing is set only for a play that started and was not cancelled.
                            playing = true;
                        }
                    }
                }
                // Success needs both a started play and no reset in between; every other path ends
                // in onErr.
                if (playId >= 0 && !cancelled) {
                    setModeText(R.string.playback);
                    listener.onSuc();
                } else {
                    listener.onErr(xmSystem.xmGetErrInfo());
                }
            }
        });
    }

    @Override
    public void onRangeChange(Time begin, Time end) {
        if (stopped) {
            return;
        }
        if (cloudMode) {
            loadCloudDay(begin);
            // A span that crosses midnight also needs the second day. The year is compared as well
            // because yearDay alone repeats across years; for example, 23:00 on one day to 01:00
            // on the next loads both days.
            if (begin.yearDay != end.yearDay || begin.year != end.year) {
                loadCloudDay(end);
            }
        } else {
            loadRemoteFiles(begin, end, true);
        }
    }

    private void loadRemoteFiles(final Time begin, final Time end, final boolean retry) {
        // The range is passed as given, not widened to whole days as in the cloud case.
        xmSystem.xmGetRemoteDeviceListFromNet(cameraId, begin, end, new OnXmListener<List<XmRemoteFile>>() {
            @Override
            public void onErr(XmErrInfo err) {
                Logger2.log("XmTimeLineFragment", "remote files err:" + err.errCode);
                // Another listing is still running: try once more a second later.
                if (retry && err.errCode == 500001 && !stopped) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRemoteFiles(begin, end, false);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onSuc(List<XmRemoteFile> files) {
                // May run off the UI thread; addFiles locks its shared state and posts its view
                // work.
                addFiles(files);
            }
        });
    }

    /**
     * The cloud keeps one index file a day: fetch the credential, download the day's index into the
     * camera's cache dir and read the files from it.
     */
    private void loadCloudDay(final Time day) {
        final String date = TimeUtils.formatDateCompact(day.toMillis(false));
        XmAccount account = xmSystem.xmGetCurAccount();
        // With no account nothing is claimed, so a later range change tries again; a date that is
        // already claimed is skipped.
        if (account == null || !loadedCloudDays.add(date)) {
            return;
        }
        final String indexDir = CacheDirUtil.getDir(account.getmUsername(), cameraId, date) + File.separator;
        final String indexPath = indexDir + PrivacyText.dayIndexFileName(date);
        final Time begin = new Time();
        begin.set(0, 0, 0, day.monthDay, day.month, day.year);
        final Time end = new Time();
        end.set(59, 59, 23, day.monthDay, day.month, day.year);
        xmSystem.xmGetInfoManager(cameraId).xmGetCloudCredentialInfo(new OnXmListener<XmCloudCredentialInfo>() {
            @Override
            public void onErr(XmErrInfo err) {
                Logger2.log("XmTimeLineFragment", "cloud credential err:" + err.errCode);
                loadedCloudDays.remove(date);
                // The other day's credential is still being fetched: try again a second later.
                if (err.errCode == 500001 && !stopped) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadCloudDay(day);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onSuc(final XmCloudCredentialInfo credential) {
                // Remote layout is the date folder, then the day's index file name; the local copy
                // keeps the same name under indexDir.
                String remoteName = date + "/" + PrivacyText.dayIndexFileName(date);
                xmSystem.xmDowncloudFile(cameraId, credential, remoteName, indexPath, new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo err) {
                        Logger2.log("XmTimeLineFragment", "cloud index err:" + err.errCode);
                        loadedCloudDays.remove(date);
                    }

                    @Override
                    public void onSuc() {
                        // The credential and index path are kept only after a successful download,
                        // so startPlaybackList uses the credential of the latest loaded day.
                        cloudCredential = credential;
                        cloudIndexPaths.put(date, indexPath);
                        List<XmCloudInfo> infos = xmSystem.parseCloudFileByIndex(indexDir,
                                begin.toMillis(false) / 1000, end.toMillis(false) / 1000);
                        addFiles(toRemoteFiles(infos));
                    }
                });
            }
        }, begin);
    }

    private List<XmRemoteFile> toRemoteFiles(List<XmCloudInfo> infos) {
        List<XmRemoteFile> files = new ArrayList<>();
        if (infos != null) {
            for (XmCloudInfo info : infos) {
                // Entries without a cloud path are dropped, since nothing could be played from
                // them.
                if (info.getCloudFilePath() == null || info.getCloudFilePath().isEmpty()) {
                    continue;
                }
                Time startTime = new Time();
                // The index times are in seconds; 1000L keeps the product in long, since
                // 1700000000 s times 1000 would overflow int.
                startTime.set(info.getBegintime() * 1000L);
                Time endTime = new Time();
                endTime.set(info.getEndtime() * 1000L);
                XmRemoteFile file = new XmRemoteFile();
                file.setStartTime(startTime);
                file.setEndTime(endTime);
                // The file name is the last path segment and the path stays whole; addFiles
                // dedupes on that name together with the start time.
                file.setFileName(new File(info.getCloudFilePath()).getName());
                file.setFilePath(info.getCloudFilePath());
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Marks the new recordings on the timeline. Each range keeps its file, so a drag onto it
     * finds what to play; the known recordings are also the timeline's time rects, so a drag into
     * a gap reports no file. Then a pending playAt plays what lies under the center.
     */
    private void addFiles(List<XmRemoteFile> files) {
        List<TimeRange> ranges = new ArrayList<>();
        synchronized (rangeFiles) {
            for (XmRemoteFile file : files) {
                // Entries with a missing time or an already known name and start are skipped, so
                // repeated and overlapping listings don't duplicate marks.
                if (file.getStartTime() == null || file.getEndTime() == null
                        || !knownFiles.add(file.getFileName() + "@" + file.getStartTime().toMillis(false))) {
                    continue;
                }
                TimeRange range = new TimeRange(new Time(file.getStartTime()), new Time(file.getEndTime()));
                // A separate copy with its own Time objects feeds setTimeRects, apart from the
                // identity-keyed ranges.
                fileSpans.add(new TimeRange(new Time(file.getStartTime()), new Time(file.getEndTime())));
                rangeFiles.put(range, file);
                ranges.add(range);
                if (cloudMode) {
                    cloudFiles.add(file);
                }
            }
        }
        if (!ranges.isEmpty()) {
            timeline.addMergedSignRects(ranges);
            // setTimeRects gets every span known so far, not just this batch, so a drag into a gap
            // between recordings reports no file.
            timeline.setTimeRects(new ArrayList<>(fileSpans));
        }
        // Posted even when nothing new was added, so a pending playAt still resolves when the
        // day's list only repeats known files.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hostView != null) {
                    hostView.invalidate();
                }
                if (pendingPlayMs >= 0 && !stopped) {
                    // Cleared before the call, so the pending time is played only once.
                    pendingPlayMs = -1;
                    timeline.notifyCenterPlayback();
                }
            }
        });
    }

    @Override
    public void onEnterPlayback(TimeRange timeRange, long centerTimeMs) {
        if (stopped || timeLineListener == null) {
            return;
        }
        XmRemoteFile file;
        synchronized (rangeFiles) {
            // A range that addFiles did not create finds no file and the drag is ignored.
            file = rangeFiles.get(timeRange);
        }
        if (file == null) {
            return;
        }
        if (cloudMode) {
            // In cloud mode the whole chain from this file on is handed over, to be played through
            // startPlaybackList.
            timeLineListener.onPlayFileList(cloudFilesFrom(file));
            return;
        }
        // Seconds from the file's start to the center line: a file starting at 10:00:00 with the
        // center at 10:02:30 gives 150; a center before the start clamps to 0.
        int position = (int) ((centerTimeMs - file.getStartTime().toMillis(false)) / 1000);
        if (position < 0) {
            position = 0;
        }
        if (playing) {
            timeLineListener.onFileSelected(file, position);
        } else {
            timeLineListener.onFileSeek(file, position);
        }
    }

    private List<XmRemoteFile> cloudFilesFrom(XmRemoteFile first) {
        List<XmRemoteFile> list = new ArrayList<>();
        long from = first.getStartTime().toMillis(false);
        synchronized (rangeFiles) {
            // cloudFiles is written under the same lock in addFiles.
            for (XmRemoteFile file : cloudFiles) {
                if (file.getStartTime().toMillis(false) >= from) {
                    list.add(file);
                }
            }
        }
        // cloudFiles keeps arrival order across days and listings, so the list is sorted by start
        // time before playing.
        Collections.sort(list, new Comparator<XmRemoteFile>() {
            @Override
            public int compare(XmRemoteFile a, XmRemoteFile b) {
                return Long.compare(a.getStartTime().toMillis(false), b.getStartTime().toMillis(false));
            }
        });
        return list;
    }

    @Override
    public void onEnterLivePoint() {
        if (stopped || timeLineListener == null) {
            return;
        }
        timeLineListener.onStopPlay();
    }

    @Override
    public void onNoFile(Time time) {
        // A detached fragment has no activity for the toast.
        if (stopped || getActivity() == null) {
            return;
        }
        ToastUtils.showShort(getActivity(), R.string.file_notexit);
    }

    private void showCenterDate() {
        if (dateText != null) {
            dateText.setText(timeline.getCenterTime().format("%Y-%m-%d %H:%M:%S"));
        }
    }

    @Override
    public void onDestroy() {
        // Stops listener calls and pending retries before the fragment is torn down.
        stopTimeLine();
        super.onDestroy();
    }

    /**
     * Draws the TimelineView and feeds it the user's drags and pinches.
     */
    private class TimelineHostView extends View {
        final TimelineView timeline;
        private final ScaleGestureDetector scaleDetector;
        private float lastX;

        TimelineHostView(Context context) {
            super(context);
            // The TimelineView draws into this view and is given it at construction;
            // TimelineHostView only forwards sizes, drawing and gestures.
            timeline = new TimelineView(context, this);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    timeline.zoomBy(detector.getScaleFactor());
                    invalidate();
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A pending playAt takes the center before the first layout would set it to now.
            if (pendingPlayMs >= 0) {
                timeline.setCenterTime(pendingPlayMs);
            }
            // Bounds are left, right, top, bottom: the timeline spans the whole view.
            timeline.setBounds(0, w, 0, h);
            // Later size changes (rotation) need ticks and marks laid out for the new width.
            timeline.zoomBy(1.0F);
            if (pendingPlayMs >= 0) {
                startPendingPlay();
            }
            showCenterDate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            timeline.onDraw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While disabled or stopped every touch is consumed without effect, and a drag in
            // progress is dropped.
            if (!controlsEnabled || stopped) {
                dragging = false;
                return true;
            }
            // Every event goes to the scale detector first, so pinches zoom even while the switch
            // below handles the drag.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    dragging = true;
                    // Keeps a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        // Scrolls by the finger's step: a move from x = 300 to x = 280 passes 20.
                        // Pinches and multi-finger moves don't scroll.
                        timeline.stopRestoreAndScroll(lastX - event.getX());
                        showCenterDate();
                        invalidate();
                    }
                    // Updated even while scaling, so the first single-finger move after a pinch
                    // doesn't jump.
                    lastX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    // Only a released drag reports what lies under the center line; a cancelled
                    // gesture does not.
                    timeline.notifyCenterPlayback();
                    showCenterDate();
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
