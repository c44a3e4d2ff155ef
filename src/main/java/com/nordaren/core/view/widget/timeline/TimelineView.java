/*
 * Draws a scrollable, zoomable horizontal time axis onto a Canvas that a host View supplies. It
 * draws tick marks with hh:mm labels, gray gap ranges, colored recording ranges, a center line and
 * a cursor near the live edge. The horizontal center of the bounds always stands for centerTimeMs,
 * and pixelsPerMs comes from visibleHours, so every change to the center or the zoom rebuilds the
 * ticks and recomputes the cached x positions of both range lists. notifyCenterPlayback then
 * decides whether the center lies past the live edge, inside a recording or in a gap, and calls
 * the matching listener. Three static locks guard the tick, sign and gap lists; drawing and
 * position updates wait only a bounded time for them and skip that work when the wait times out.
 */
package com.nordaren.core.view.widget.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Not a View itself: the host must pass its bounds to setBounds and its Canvas to onDraw, and must
 * redraw after changes made here. The only redraw triggered from inside is postInvalidate in the
 * auto-scroll back to the live edge.
 */
public class TimelineView {

    /**
     * These locks are static, so every TimelineView instance in the process shares them, and a
     * long hold in one instance delays drawing in all the others.
     */
    public static final ReentrantLock tickLock = new ReentrantLock();
    public static final ReentrantLock signLock = new ReentrantLock();
    public static final ReentrantLock rangeLock = new ReentrantLock();
    /**
     * Filled by addTick with unlabeled ticks. Both tick lists hold absolute view x positions,
     * valid only until the next rebuildTicks.
     */
    private List<TimelineView.Tick> smallTicks = new ArrayList<>();


    private List<TimelineView.Tick> largeTicks = new ArrayList<>();

    /**
     * Ticks that fall on local midnight (hour 0). Callers read them only as a copy through
     * getDayTicks.
     */
    private List<TimelineView.Tick> dayTicks = new ArrayList<>();

    /**
     * Derived only by updateScale as the bounds width divided by visibleHours in ms. It stays 0
     * until setBounds runs, and every time-to-pixel conversion divides or multiplies by it.
     */
    private float pixelsPerMs;

    /**
     * Public, but zoomBy is the only path that clamps it to 1–48 and then refreshes the scale,
     * ticks and rectangles. A direct write takes effect only at the next updateScale.
     */
    public float visibleHours = 4.0F;


    /**
     * Time shown under centerX. Every x position here is centerX + (t - centerTimeMs) *
     * pixelsPerMs.
     */
    private long centerTimeMs;
    /**
     * Live-edge time. setCenterTime sets it equal to the center, and scrollByPixels reloads it
     * from the clock. A center past it means the view is ahead of live, which starts the
     * auto-restore.
     */
    private long nowMs;
    /**
     * Midpoint of the bounds, set in setBounds before any rectangle positions are computed from
     * it.
     */
    private float centerX;
    private int leftX;
    private int rightX;
    private int top;
    private int bottom;
    private int viewWidth;
    private int viewHeight;
    private Context context;
    private View view;
    private PlaybackListener playbackListener; //回放监听
    private LiveListener liveListener;//直播监听
    private NoFileListener noFileListener;
    private RangeListener rangeListener; //时间范围监听
    private Paint axisPaint;
    private Paint tickPaint;
    private TextPaint textPaint;
    private Paint signPaint;
    private Paint cursorPaint;
    private Paint gapPaint;
    private Paint centerPaint;
    /**
     * Recording ranges drawn in signPaint. Every change is made under signLock, and beginX and
     * endX are rebuilt by updateSignRectPositions.
     */
    private List<TimelineView.SignRect> signRects = new ArrayList<>();
    /**
     * Gap ranges drawn in gapPaint under the recordings. They are guarded by rangeLock and
     * positioned by updateRangePositions.
     */
    private List<TimelineView.SignRect> timeRects = new ArrayList<>();

    /**
     * Set by setCenterTime, so the first setBounds seeds the center and the initial gap range only
     * if no center time was set earlier.
     */
    private boolean hasInitialTime = false;

    /**
     * Returns the live list and not a copy, so callers that iterate it should hold signLock, which
     * every writer in this class takes.
     */
    public List<TimelineView.SignRect> getSignRects() {
        return this.signRects;
    }

    /**
     * Used only by RestoreRunnable to run scroll steps on the handler's thread instead of the
     * worker thread.
     */
    private WeakHandler<TimelineView> handler;

    /**
     * Highlight next to the live edge. A beginX of 0 means hidden, and onDraw tests exactly that
     * value.
     */
    private TimelineView.SignRect cursorRect = new TimelineView.SignRect();

    /**
     * Pairs a TimeRange with its cached pixel span. The span is stale after any center or zoom
     * change until the matching update*Positions method runs.
     */
    public static class SignRect {
        TimeRange timeRange;
        float beginX;
        float endX;

        /**
         * Creates an empty range whose begin and end are both null. setBounds fills in the end
         * before the range is positioned.
         */
        public SignRect() {
            this.timeRange = new TimeRange(null, null);
        }

        public SignRect(TimeRange timeRange) {
            this.timeRange = timeRange;
        }
    }

    public void setCursorColor(int color) {
        this.cursorPaint.setColor(color);
    }

    /**
     * Only sets up paints and the handler. Nothing can be drawn or positioned until setBounds
     * supplies the bounds and the scale.
     */
    public TimelineView(Context context, View view) {
        this.view = view;
        this.context = context;
        this.handler = new WeakHandler<>(this);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, and color -1 is opaque white (0xFFFFFFFF).
        this.axisPaint = new Paint(1);
        this.axisPaint.setColor(-1);
        this.axisPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.axisPaint.setStrokeWidth(4.0F);
        this.tickPaint = new Paint(1);
        this.tickPaint.setColor(Color.argb(255, 188, 188, 188));
        this.tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.tickPaint.setStrokeWidth(2.0F);
        this.textPaint = new TextPaint(1);
        this.textPaint.setColor(-1);
        this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so labels are 16sp and follow the user's font
        // scale.
        this.textPaint.setTextSize(TypedValue.applyDimension(2, 16.0F, context.getResources().getDisplayMetrics()));
        this.signPaint = new Paint(1);
        this.signPaint.setColor(Color.argb(153, 99, 184, 255));
        this.signPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.gapPaint = new Paint(1);
        this.gapPaint.setColor(Color.argb(125, 125, 125, 125));
        this.gapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.cursorPaint = new Paint(1);
        this.cursorPaint.setColor(Color.argb(125, 255, 160, 58));
        this.cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.centerPaint = new Paint(1);
        this.centerPaint.setColor(Color.argb(255, 188, 0, 0));
        this.centerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.centerPaint.setStrokeWidth(3.0F);
    }

    public void setBounds(int left, int right, int top, int bottom) {
        this.leftX = left;
        this.top = top;
        this.rightX = right;
        this.bottom = bottom;
        this.viewWidth = this.rightX - this.leftX;
        this.viewHeight = bottom - top;
        // The scale must be computed before setCenterTime below, because rebuildTicks reads
        // pixelsPerMs. centerX must be set before updateRects, because every rectangle position is
        // measured from it.
        this.updateScale();
        this.centerX = (float) this.leftX + (float) this.viewWidth / 2.0F;
        // Runs on the first layout only, while no center has been set: it centers on now and marks
        // everything up to now as a gap.
        if (!this.hasInitialTime) {
            Time time = new Time();
            time.setToNow();
            this.setCenterTime(time.toMillis(false));
            // A null begin is read as time 0 by the position code, so this gap reaches from the
            // far left up to the current time.
            TimelineView.SignRect rect = new TimelineView.SignRect();
            rect.timeRange.beginTime = null;
            rect.timeRange.endTime = new Time();
            rect.timeRange.endTime.set(this.nowMs);
            rangeLock.lock();
            this.timeRects.add(rect);
            rangeLock.unlock();
            updateRects();
            // A start of 0 makes notifyRangeChanged ask the listener for the 24 hours ending now.
            this.notifyRangeChanged(0L, time.toMillis(false));
        }

    }

    /**
     * Also moves the live edge to this time, so until scrollByPixels reloads nowMs from the clock,
     * nothing counts as ahead of live. Ticks are rebuilt here, but rectangles are not, so callers
     * must run a position update or a scroll afterwards.
     */
    public void setCenterTime(long centerTimeMs) {
        hasInitialTime = true;
        this.centerTimeMs = centerTimeMs;
        this.nowMs = centerTimeMs;
        this.rebuildTicks();
    }

    /**
     * Draws in a fixed order: ticks, then gaps, then recordings over them, then the cursor, the
     * center line and the top and bottom axis lines. A layer whose lock is not free within its
     * timeout is left out of this frame only.
     */
    public void onDraw(Canvas canvas) {
        float axisLineHalf = axisPaint.getStrokeWidth() / 2.0F;
        boolean isTryLock;
        int i;
        TimelineView.Tick tick;

        // An interrupt while waiting abandons the whole frame, including the center and axis
        // lines.
        try {
            isTryLock = tickLock.tryLock(50L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        int j;
        if (isTryLock) {
            for (i = 0; i < this.largeTicks.size(); i++) {
                tick = this.largeTicks.get(i);
                // Large ticks are 27 px tall from the top edge and carry a label at half the view
                // height. Small ticks below are 15 px and unlabeled.
                canvas.drawLine(tick.x, (float) this.top + axisLineHalf, tick.x, (float) (this.top + 27), this.tickPaint);
                drawTickLabel(canvas, tick.time, (int) tick.x, this.top + (int) ((float) this.viewHeight / 2.0F));
            }

            for (j = 0; j < this.smallTicks.size(); j++) {
                tick = this.smallTicks.get(j);
                canvas.drawLine(tick.x, (float) this.top + axisLineHalf, tick.x, (float) (this.top + 15), this.tickPaint);
            }

            tickLock.unlock();
        }

        // The gaps go down before the recordings, so any overlap shows in the recording color.
        try {
            isTryLock = rangeLock.tryLock(200L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        if (isTryLock) {
            drawRects(canvas, this.timeRects, this.gapPaint);
            rangeLock.unlock();
        }

        try {
            isTryLock = signLock.tryLock(200L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        if (isTryLock) {
            drawRects(canvas, this.signRects, this.signPaint);
            signLock.unlock();
        }

        // The cursor is set only by scrollByPixels when the center is at or past the live edge.
        if (this.cursorRect.beginX != 0.0F) {
            canvas.drawRect(this.cursorRect.beginX, (float) (this.top + 2), this.cursorRect.endX, (float) (this.bottom - 2), this.cursorPaint);
        }

        // Drawn last so the center marker and the axis lines stay above every range.
        canvas.drawLine(this.centerX, (float) this.top, this.centerX, (float) this.bottom, this.centerPaint);
        canvas.drawLine((float) this.leftX, (float) this.top, (float) this.rightX, (float) this.top, this.axisPaint);
        canvas.drawLine((float) this.leftX, (float) this.bottom, (float) this.rightX, (float) this.bottom, this.axisPaint);
    }

    public void setSignColor(int color) {
        this.signPaint.setColor(color);
    }

    /**
     * A delta above 1 zooms in: for example, 4 h / 2 = 2 h. The result is clamped to 1–48 h, so a
     * delta of 0 gives +Infinity, which clamps to 48, and a negative delta clamps to 1. Always
     * returns true.
     */
    public boolean zoomBy(float delta) {
        this.visibleHours /= delta;
        if (this.visibleHours < 1.0F) {
            this.visibleHours = 1.0F;
        } else if (this.visibleHours > 48.0F) {
            this.visibleHours = 48.0F;
        }

        // The tick stroke is 2 px up to 2 visible hours, then 4/visibleHours with a floor of 1 px.
        // For example, 3 h gives about 1.33 px, and anything above 4 h gives 1 px.
        float signWidth = 2.0F / this.visibleHours;
        if (signWidth < 1.0F) {
            if (2.0F * signWidth < 1.0F) {
                this.tickPaint.setStrokeWidth(1.0F);
            } else {
                this.tickPaint.setStrokeWidth(2.0F * signWidth);
            }
        } else {
            this.tickPaint.setStrokeWidth(2.0F);
        }

        // The scale must change first, because both tick layout and rectangle positions multiply
        // by pixelsPerMs.
        this.updateScale();
        this.rebuildTicks();
        this.updateRects();
        return true;
    }


    public Time getCenterTime() {
        Time time = new Time();
        time.set(this.centerTimeMs);
        return time;
    }


    /**
     * Returns an offset from the center line, not an absolute x. Add centerX to get a drawing
     * position.
     */
    public float timeToX(long timeMs) {
        return (float) (timeMs - this.centerTimeMs) * this.pixelsPerMs;
    }

    /**
     * A non-null list replaces all gap ranges. A null list leaves the existing ones in place,
     * since only an empty list is appended.
     */
    public void setTimeRects(List<TimeRange> timeRanges) {
        List<TimelineView.SignRect> signRects = new ArrayList<>();
        rangeLock.lock();
        if (timeRanges != null) {
            this.timeRects.clear();
            for (TimeRange r : timeRanges) {
                TimelineView.SignRect signRect = new TimelineView.SignRect(r);
                signRects.add(signRect);
            }

        }
        this.timeRects.addAll(signRects);
        rangeLock.unlock();
        this.updateRangePositions();
    }

    /**
     * mergeRanges edits the caller's list and its TimeRange objects in place. Each survivor is
     * then clipped against the recordings already held, which may delete or shorten existing
     * entries, and ranges fully covered by an existing one are dropped.
     */
    public void addMergedSignRects(List<TimeRange> timeRanges) {
        List<TimelineView.SignRect> signRects = new ArrayList<>();
        List<TimeRange> mergedRanges = this.mergeRanges(timeRanges);
        signLock.lock();
        if (mergedRanges != null) {
            for (TimeRange r : mergedRanges) {
                TimelineView.SignRect signRec = new TimelineView.SignRect(r);
                if (!this.trimOverlap(signRec)) {
                    signRects.add(signRec);
                }
            }
        }
        this.signRects.addAll(signRects);
        signLock.unlock();
        this.updateSignRectPositions();
    }

    /**
     * Appends as given, with no merging or overlap clipping, unlike addMergedSignRects.
     */
    public void appendSignRects(List<TimeRange> timeRanges) {
        List<TimelineView.SignRect> signRects = new ArrayList<>();
        signLock.lock();
        if (timeRanges != null) {
            for (TimeRange r : timeRanges) {
                TimelineView.SignRect signRec = new TimelineView.SignRect(r);
                signRects.add(signRec);
            }
        }
        this.signRects.addAll(signRects);
        signLock.unlock();
        this.updateSignRectPositions();
    }

    /**
     * The day is compared with the system date as local yyyyMMdd strings. Only for today are the
     * existing recordings from midnight onward removed first, so other days just append and may
     * duplicate entries.
     */
    public void replaceSignRectsForDay(Time day, List<TimeRange> ranges) {
        //如果是当天，先清除当天已有的录像块再重新添加
        String targetDay = this.formatDate(day.toMillis(false));
        String systemDay = this.formatDate(System.currentTimeMillis());
        if (targetDay.equals(systemDay)) {
            this.removeSignRectsBefore(day);
        }

        List<TimelineView.SignRect> signRects = new ArrayList<>();

        signLock.lock();
        if (ranges != null) {
            for (TimeRange range : ranges) {
                TimelineView.SignRect signRect = new TimelineView.SignRect(range);
                signRects.add(signRect);
            }
        }

        this.signRects.addAll(signRects);
        signLock.unlock();
        Logger2.log("AAAAAEEEEE", "mTimeSignRects.size3:" + this.signRects.size());
        this.updateSignRectPositions();

    }

    /**
     * Stops the auto-restore and waits on its future before moving, so the user's drag does not
     * interleave with the -2 px steps. Any failure from that wait is printed and the scroll still
     * happens.
     */
    public boolean stopRestoreAndScroll(float dx) {
        this.restoreRunnable.setStopped(true);

        try {
            if (this.restoreFuture != null) {
                this.restoreFuture.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.scrollByPixels(dx);
    }

    /**
     * Converts a duration to a width. At 4 visible hours over 1080 px, one hour is 270 px.
     */
    public float durationToPixels(long durationMs) {
        return (float) durationMs * this.pixelsPerMs;
    }

    /**
     * A single instance is reused for every restore, and its stopped flag is reset by
     * notifyCenterPlayback before each submit.
     */
    private TimelineView.RestoreRunnable restoreRunnable = new TimelineView.RestoreRunnable();
    RequestTask.ChainedFuture restoreFuture;

    /**
     * Walks the view back toward the live edge in steps of 2 px every 20 ms. The scroll itself
     * runs on the handler's thread, while this loop runs on the RequestTask worker.
     */
    private class RestoreRunnable implements Runnable {
        private boolean stopped;

        void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        @Override
        public void run() {
            ThreadLog.log("timeline mRestoreRunnable thread");

            // Each posted step refreshes nowMs, so the loop ends once the center drops below the
            // clock time or a stop is requested. At 0.000075 px/ms, one step is about 26,667 ms.
            while (TimelineView.this.centerTimeMs > TimelineView.this.nowMs && !this.stopped) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollByPixels(-2.0F);
                        view.postInvalidate();
                    }
                });

                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing this lets stopRestoreAndScroll skip the wait when no restore is running.
            restoreFuture = null;
        }
    }

    /**
     * Call this after a gesture ends. A center ahead of live starts the restore; otherwise the
     * recording under the center line is reported, or a visible range and a no-file event are
     * reported when the center is in no recording.
     */
    public void notifyCenterPlayback() {
        if (this.centerTimeMs > this.nowMs) {//中心时间超过当前时间：进入直播并自动滚回当前时间
            if (liveListener != null) {
                this.liveListener.onEnterLivePoint();
            }

            this.restoreRunnable.setStopped(false);
            restoreFuture = RequestTask.submit(restoreRunnable);
        } else {
            TimeRange timeRange = null;
            signLock.lock();
            //查看当前刻度的位置是回放还是无文件的状态
            int i;
            // The loop does not break, so when rectangles overlap, the last one containing centerX
            // wins.
            for (i = 0; i < signRects.size(); ++i) {
                TimelineView.SignRect signRec = signRects.get(i);
                if (centerX >= signRec.beginX && centerX <= signRec.endX) {
                    // The relative position inside the range is used only in the log line below.
                    float pos = (float) (centerTimeMs - (signRec.timeRange.beginTime == null ? 0L : signRec.timeRange.beginTime.toMillis(false))) * 1.0F / (float) (signRec.timeRange.endTime.toMillis(false) - (signRec.timeRange.beginTime == null ? 0L : signRec.timeRange.beginTime.toMillis(false)));
                    timeRange = signRects.get(i).timeRange;
                    Logger2.log("AAAAAQQQQQ", "mCenterX:" + centerX + ",signRec.beginX:" + signRec.beginX + ",signRec.endX:" + signRec.endX + ",mCenterTimeMs:" + centerTimeMs + ",signRec.timeRect.BeginTime:" + (signRec.timeRange.beginTime == null ? 0L : signRec.timeRange.beginTime.toMillis(false)) + ",signRec.timeRect.EndTime:" + signRec.timeRange.endTime.toMillis(false) + ",pos:" + pos);
                }
            }

            signLock.unlock();
            Logger2.log("AAAAA", "XmScale -> mEnterPlaybackLis.onEnterPlayback ================");
            // The center hit no recording, so the gap ranges decide what is reported.
            if (timeRange == null) {
                Logger2.log("AAAAA", "XmScale -> mEnterPlaybackLis.onEnterPlayback ================");
                rangeLock.lock();
                boolean isInCenter = false;
                for (i = 0; i < timeRects.size(); i++) {
                    TimelineView.SignRect signRec = timeRects.get(i);
                    if (centerX >= signRec.beginX && centerX <= signRec.endX) {
                        isInCenter = true;
                        break;
                    }
                }

                rangeLock.unlock();
                long start = -1L;
                long end = -1L;

                // Uses the last gap range that overlaps the visible span [leftX, rightX]. start
                // and end stay -1 if none overlaps, and then no range is sent.
                rangeLock.lock();
                for (i = 0; i < timeRects.size(); ++i) {
                    if (timeRects.get(i).beginX <= (float) rightX && timeRects.get(i).endX >= (float) leftX) {
                        TimelineView.SignRect signRec = timeRects.get(i);
                        start = signRec.timeRange.beginTime == null ? 0L : signRec.timeRange.beginTime.toMillis(false);
                        end = signRec.timeRange.endTime == null ? 0L : signRec.timeRange.endTime.toMillis(false);
                        if (signRec.timeRange.beginTime == null && signRec.endX > (float) rightX) {
                            // An open-start gap that runs past the right edge is cut to the time
                            // at rightX.
                            end = (long) ((float) centerTimeMs + ((float) rightX - centerX) / pixelsPerMs);
                        }

                        if (signRec.beginX < (float) leftX && signRec.endX > (float) rightX) {
                            // A gap that spans the whole view starts at the time shown at leftX.
                            // An open-start gap not spanning it keeps start 0, which
                            // notifyRangeChanged turns into the last 24 hours.
                            start = pixelToTime(leftX);
                        }
                    }
                }
                rangeLock.unlock();
                if (start != -1L && end != -1L) {
                    notifyRangeChanged(start, end);
                }

                // A center that falls in no gap range, as well as in no recording, counts as
                // having no file.
                if (!isInCenter && noFileListener != null) {
                    Time time = new Time();
                    time.set(centerTimeMs);
                    Logger2.log("AAAAAEEEEE", "mEnterNoFilePointLis.onNoFile(time)");
                    noFileListener.onNoFile(time);
                }
            } else if (playbackListener != null) {
                Logger2.log("AAAAA", "XmScale -> mEnterPlaybackLis.onEnterPlayback");
                playbackListener.onEnterPlayback(timeRange, this.centerTimeMs);
            }

        }
    }

    /**
     * The inverse of the position formula: x = centerX maps back to centerTimeMs.
     */
    private long pixelToTime(float pixel) {
        return (long) ((float) centerTimeMs + (pixel - centerX) / pixelsPerMs);
    }

    /**
     * A positive dx moves the center later. The center may pass the live edge by at most 20 px
     * worth of time. Returns false only when it is clamped at that limit.
     */
    private boolean scrollByPixels(float dx) {
        boolean moved = false;
        long timemillis = System.currentTimeMillis();
        long newCenterTimeMs = (long) (dx / pixelsPerMs) + centerTimeMs;
        // The time covered by 20 px. At 0.000075 px/ms, this is about 266,666 ms.
        long MIN_INTERVAL = (long) (20.0F / pixelsPerMs);
        Time time = new Time();
        time.setToNow();
        nowMs = time.toMillis(false);
        // Clamped: the cursor spans from the live-edge x to its mirror across centerX. Here that
        // is centerX - 20 to centerX + 20.
        if (newCenterTimeMs >= nowMs + MIN_INTERVAL) {
            // 不能滑过当前时间太远，停在边界
            centerTimeMs = nowMs + MIN_INTERVAL;
            rebuildTicks();
            // The mirrored endX keeps the cursor symmetric around the center line, whatever side
            // the live edge falls on.
            cursorRect.beginX = centerX + (float) (nowMs - centerTimeMs) * pixelsPerMs;
            cursorRect.endX = centerX - cursorRect.beginX + centerX;
            updateRects();
        } else {
            // A center behind the live edge hides the cursor by zeroing it, matching the beginX !=
            // 0 test in onDraw.
            if (newCenterTimeMs < nowMs) {
                centerTimeMs = newCenterTimeMs;
                rebuildTicks();
                cursorRect.beginX = 0.0F;
                cursorRect.endX = 0.0F;
            } else {
                centerTimeMs = newCenterTimeMs;
                rebuildTicks();
                cursorRect.beginX = centerX + (float) (nowMs - centerTimeMs) * pixelsPerMs;
                cursorRect.endX = centerX - cursorRect.beginX + centerX;
            }
            updateRects();
            moved = true;
        }
        return moved;
    }


    /**
     * Normalizes before calling the listener. A start of 0 becomes end - 24 h, a span of 24 h or
     * more is cut to 24 h from start, and a span under 60,000 ms is dropped. For example, (0, T)
     * gives [T - 86,400,000, T].
     */
    private void notifyRangeChanged(long start, long end) {
        if (this.rangeListener != null) {
            if (start == 0L) {
                start = end - 86400000L;
            } else if (end - start >= 86400000L) {
                end = start + 86400000L;
            } else if (end - start < 60000L) {
                return;
            }

            Time startTime = new Time();
            Time endTime = new Time();
            startTime.set(start);
            endTime.set(end);
            this.rangeListener.onRangeChange(startTime, endTime);
        }

    }

    /**
     * Draws the label centered on x as local hh:mm from the tick's broken-down time.
     */
    private void drawTickLabel(Canvas canvas, Time time, int x, int y) {
        String text = this.formatTwoDigits(time.hour) + ":" + this.formatTwoDigits(time.minute);
        float textWidth = this.textPaint.measureText(text);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
        // Places the baseline so that the text box from font top to bottom is centered vertically
        // on y.
        float baseLine = (fontMetrics.bottom - fontMetrics.top) / 2.0F + (float) y - fontMetrics.bottom;
        canvas.drawText(text, (float) x, baseLine, this.textPaint);
    }

    /**
     * Pads 0–9 with a zero, so 7 gives "07". Negative values are not padded.
     */
    private String formatTwoDigits(int i) {
        return i <= 9 ? "0" + i : "" + i;
    }

    /**
     * Skips rectangles entirely outside the bounds. Visible ones are inset 2 px from the top and
     * bottom edges.
     */
    private void drawRects(Canvas canvas, List<TimelineView.SignRect> signRects, Paint paint) {
        for (TimelineView.SignRect signRec : signRects) {
            if (signRec.endX > (float) this.leftX && signRec.beginX < (float) this.rightX) {
                RectF rect = new RectF(signRec.beginX, (float) (this.top + 2), signRec.endX, (float) (this.bottom - 2));
                canvas.drawRect(rect, paint);
            }
        }
    }


    /**
     * 删除开始时间不早于所给日期零点的录像块
     */
    private void removeSignRectsBefore(Time startTime) {
        Logger2.log("AAAAAEEEEE", "mTimeSignRects.size1:" + this.signRects.size());
        Time removeTime = new Time();
        // The arguments are second, minute, hour, day, month, year, so this is local midnight of
        // the given day.
        removeTime.set(0, 0, 0, startTime.monthDay, startTime.month, startTime.year);
        signLock.lock();

        int i;
        // Decrementing after each removal re-examines the element that shifted into index i.
        for (i = 0; i < this.signRects.size(); ++i) {
            if (this.signRects.get(i).timeRange.beginTime.toMillis(false) >= removeTime.toMillis(false)) {
                this.signRects.remove(i);
                --i;
            }
        }

        signLock.unlock();

        Logger2.log("AAAAAEEEEE", "mTimeSignRects.size2:" + this.signRects.size());
    }


    /**
     * Formats in the default time zone, so two instants compare equal only when they share a local
     * calendar day.
     */
    private String formatDate(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Log.d("XmTimeLineFragment", "IntTransToDatetr: systime " + System.currentTimeMillis());
        Log.d("XmTimeLineFragment", "IntTransToDatetr:time" + time);
        Date curDate = new Date(time);
        curDate.setTime(time);
        Log.d("XmTimeLineFragment", "IntTransToDatetr: curDate:" + curDate.toString());
        String curTime = simpleDateFormat.format(curDate);
        Log.d("XmTimeLineFragment", "IntTransToDatetr: after format time:" + curTime);
        return curTime;
    }

    // 去掉列表中相互重叠的时间段
    private List<TimeRange> mergeRanges(List<TimeRange> list) {
        // Outer is element i and inner is each later j. Removing i decrements it and breaks, so
        // after ++i the same index is examined again against the shifted list.
        int i = 0;

        while (i < list.size()) {
            TimeRange innerTimeRange = list.get(i);

            for (int j = i + 1; j < list.size(); ++j) {
                TimeRange outerTimeRange = list.get(i);
                TimeRange signRect1 = list.get(j);
                long outerStartTime = outerTimeRange.beginTime == null ? 0L : outerTimeRange.beginTime.toMillis(false);
                long innerStartTime = signRect1.beginTime == null ? 0L : signRect1.beginTime.toMillis(false);
                long outerEndTime = outerTimeRange.endTime.toMillis(false);
                long innerEndTime = signRect1.endTime.toMillis(false);
                // Outer starts inside inner. If it also ends inside, outer is dropped. Otherwise,
                // with the same start, inner is dropped; with a later start, outer begins where
                // inner ends. For example, outer [10,20] with inner [5,15] gives [15,20].
                if (outerStartTime >= innerStartTime && outerStartTime < innerEndTime) {
                    if (outerEndTime <= innerEndTime) {
                        list.remove(i);
                        --i;
                        break;
                    }

                    if (outerEndTime > innerEndTime) {
                        if (outerStartTime == innerStartTime) {
                            list.remove(j);
                            --j;
                        } else {
                            outerTimeRange.beginTime = new Time();
                            outerTimeRange.beginTime.set(signRect1.endTime.toMillis(false));
                        }
                        continue;
                    }
                }

                // Inner starts inside outer. A contained inner is dropped; one reaching past the
                // end trims outer to end where inner begins. For example, outer [10,20] with inner
                // [15,30] gives outer [10,15].
                if (innerStartTime >= outerStartTime && innerStartTime < outerEndTime) {
                    if (innerEndTime <= outerEndTime) {
                        list.remove(j);
                        --j;
                    } else if (innerEndTime > outerEndTime) {
                        if (outerStartTime == innerStartTime) {
                            list.remove(i);
                            --i;
                            break;
                        }

                        outerTimeRange.endTime = new Time();
                        outerTimeRange.endTime.set(signRect1.beginTime.toMillis(false));
                    }
                }
            }

            ++i;
        }

        return list;
    }


    /**
     * Call after any change to center, scale or bounds, since both cached pixel spans depend on
     * all three.
     */
    private void updateRects() {
        this.updateSignRectPositions();
        this.updateRangePositions();
    }

    /**
     * If the lock is not free within 300 ms, the positions keep their old values until the next
     * update.
     */
    private void updateSignRectPositions() {
        long start = System.currentTimeMillis();

        boolean isTryLock;
        try {
            isTryLock = signLock.tryLock(300L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        } finally {
            long end = System.currentTimeMillis();
        }
        if (isTryLock) {
            for (TimelineView.SignRect signRec : signRects) {
                long begin = (signRec.timeRange.beginTime == null ? 0L : signRec.timeRange.beginTime.toMillis(false));
                // A null begin is read as time 0 measured from leftX, which puts beginX far off
                // the left edge for any recent center. endX maps endTime from centerX in the same
                // way.
                signRec.beginX = (signRec.timeRange.beginTime == null ? leftX : centerX) +
                        (float) (begin - centerTimeMs) * pixelsPerMs;
                signRec.endX = (signRec.timeRange.endTime == null ? rightX : centerX) +
                        (float) (signRec.timeRange.endTime.toMillis(false) - centerTimeMs) * pixelsPerMs;
            }

            signLock.unlock();
        }

    }

    /**
     * The same mapping as updateSignRectPositions, applied to the gap ranges under rangeLock.
     */
    private void updateRangePositions() {
        long start = System.currentTimeMillis();

        boolean isTryLock;
        try {
            isTryLock = rangeLock.tryLock(300L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        } finally {
            long end = System.currentTimeMillis();
        }
        if (isTryLock) {
            for (TimelineView.SignRect signRec : timeRects) {
                long begin = (signRec.timeRange.beginTime == null ? 0L : signRec.timeRange.beginTime.toMillis(false));
                signRec.beginX = (signRec.timeRange.beginTime == null ? leftX : centerX) +
                        (float) (begin - centerTimeMs) * pixelsPerMs;
                signRec.endX = (signRec.timeRange.endTime == null ? rightX : centerX) +
                        (float) (signRec.timeRange.endTime.toMillis(false) - centerTimeMs) * pixelsPerMs;
            }

            rangeLock.unlock();
        }

    }

    // 与已有录像块去重叠，返回 true 表示新块已被完全覆盖，应放弃
    private boolean trimOverlap(TimelineView.SignRect signRec1) {
        // Expects signLock to be held by the caller, as addMergedSignRects does, because it may
        // remove entries from signRects.
        boolean needGiveUp = false;

        try {
            for (int j = 0; j < signRects.size(); ++j) {
                TimelineView.SignRect signRec2 = signRects.get(j);
                long signRec2Stime = signRec2.timeRange.beginTime == null ? 0L : signRec2.timeRange.beginTime.toMillis(false);
                long signRec2Etime = signRec2.timeRange.endTime.toMillis(false);
                long signRec1Stime = signRec1.timeRange.beginTime == null ? 0L : signRec1.timeRange.beginTime.toMillis(false);
                long signRec1Etime = signRec1.timeRange.endTime.toMillis(false);
                // The existing range starts inside the new one. If it fits inside, it is removed.
                // If it runs past the end, the new range ends where the existing one begins,
                // unless both start together, in which case the new range is dropped. For example,
                // existing [10,20] with new [5,15] gives new [5,10].
                if (signRec2Stime >= signRec1Stime && signRec2Stime < signRec1Etime) {
                    if (signRec2Etime <= signRec1Etime) {
                        signRects.remove(j);
                        --j;
                        continue;
                    } else if (signRec2Etime > signRec1Etime) {
                        if (signRec2Stime == signRec1Stime) {
                            needGiveUp = true;
                            break;
                        }

                        signRec1.timeRange.endTime = new Time();
                        signRec1.timeRange.endTime.set(signRec2.timeRange.beginTime.toMillis(false));
                        continue;
                    }
                }

                // The new range starts inside the existing one. If it fits inside, it is dropped.
                // Otherwise it begins where the existing range ends, or replaces the existing
                // range if both start together. For example, existing [10,20] with new [15,30]
                // gives [20,30].
                if (signRec1Stime >= signRec2Stime && signRec1Stime < signRec2Etime) {
                    if (signRec1Etime <= signRec2Etime) {
                        needGiveUp = true;
                        break;
                    }

                    if (signRec1Etime > signRec2Etime) {
                        if (signRec2Stime == signRec1Stime) {
                            signRects.remove(j);
                            --j;
                        } else {
                            signRec1.timeRange.beginTime = new Time();
                            signRec1.timeRange.beginTime.set(signRec2.timeRange.endTime.toMillis(false));
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return needGiveUp;
    }

    /**
     * The lists are cleared under one lock hold, then addTick retakes the lock for each tick, so
     * the lists fill one entry at a time. Always returns true unless interrupted.
     */
    private boolean rebuildTicks() {
        boolean isTryLock;
        try {
            isTryLock = tickLock.tryLock(200L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        if (isTryLock) {

            // If this lock attempt times out, the old ticks are not cleared, and the ticks added
            // below are appended to them.
            this.smallTicks.clear();
            this.largeTicks.clear();
            this.dayTicks.clear();
            tickLock.unlock();
        }

        long kNow = System.currentTimeMillis();
        // The tick spacing follows the zoom: 6 min below 6 h, 12 min below 12 h, 24 min below 24
        // h, 48 min up to 48 h, and otherwise 1 h.
        long timeGap = 3600000L;
        if (this.visibleHours < 6.0F) {
            timeGap = 360000L;
        } else if (this.visibleHours < 12.0F) {
            timeGap = 720000L;
        } else if (this.visibleHours < 24.0F) {
            timeGap = 1440000L;
        } else if (this.visibleHours <= 48.0F) {
            timeGap = 2880000L;
        }

        // The time at the left edge, since half the width covers viewWidth/(2·pixelsPerMs) ms.
        long firstTickTime =
                centerTimeMs - (long) ((float) viewWidth / (2.0F * pixelsPerMs));
        // The first multiple of the gap strictly after the left-edge time. For example, with a gap
        // of 360,000 and a left edge at 1,000,000, this gives 1,000,000 + 360,000 - 280,000 =
        // 1,080,000.
        long tickTime = firstTickTime + timeGap - firstTickTime % timeGap;
        float nextTickX = (float) leftX +
                (float) (tickTime - firstTickTime) * pixelsPerMs;

        for (; nextTickX < (float) rightX; tickTime += timeGap) {
            addTick(tickTime, nextTickX);
            nextTickX += pixelsPerMs * (float) timeGap;
        }

        return true;
    }

    /**
     * Sorts one candidate tick into the lists by its local broken-down time. Ticks whose second is
     * not 0 are dropped. Returns true even when the lock attempt times out and nothing is added.
     */
    private boolean addTick(long timeMillis, float x) {
        boolean b = true;
        boolean tryLock;
        try {
            tryLock = tickLock.tryLock(200L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        if (tryLock) {

            Time time = new Time();

            try {
                time.set(timeMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Full hours become labeled large ticks on a stride set by the zoom: every hour below
            // 6 h, every 2nd below 12 h, every 4th below 24 h, and every 8th up to 48 h. Other
            // full hours and all non-hour ticks become small ticks.
            if (time.second == 0) {
                if (time.minute == 0) {
                    // 整点：按缩放级别决定是否作为带时间文字的大刻度
                    boolean isAdd = false;
                    if (this.visibleHours < 6.0F) {
                        this.largeTicks.add(new TimelineView.Tick(x, timeMillis, time));
                        isAdd = true;
                    } else if (this.visibleHours < 12.0F) {
                        if (time.hour % 2 == 0) {
                            this.largeTicks.add(new TimelineView.Tick(x, timeMillis, time));
                            isAdd = true;
                        }
                    } else if (this.visibleHours < 24.0F) {
                        if (time.hour % 4 == 0) {
                            this.largeTicks.add(new TimelineView.Tick(x, timeMillis, time));
                            isAdd = true;
                        }
                    } else if (this.visibleHours <= 48.0F) {
                        if (time.hour % 8 == 0) {
                            this.largeTicks.add(new TimelineView.Tick(x, timeMillis, time));
                            isAdd = true;
                        }
                    }

                    if (!isAdd) {
                        this.smallTicks.add(new TimelineView.Tick(x, timeMillis, time));
                    }

                    // Midnight is always labeled and recorded as a day tick. If the stride skipped
                    // it, it ends up in both the small and the large lists.
                    if (time.hour == 0) {
                        this.dayTicks.add(new TimelineView.Tick(x, timeMillis, time));
                        if (!isAdd) {
                            this.largeTicks.add(new TimelineView.Tick(x, timeMillis, time));
                        }
                    }
                } else {
                    this.smallTicks.add(new TimelineView.Tick(x, timeMillis, time));
                }
            }

            tickLock.unlock();

            return b;
        }

        return b;
    }

    /**
     * For example, 1080 px over 4 h gives 1080 / 14,400,000 = 0.000075 px/ms. A zero width gives
     * 0, which leaves every conversion degenerate.
     */
    private void updateScale() {
        this.pixelsPerMs = (float) (this.rightX - this.leftX) / (this.visibleHours * 3600000.0F);
    }

    /**
     * Returns a new list holding the same Tick objects. The copy is taken without holding
     * tickLock.
     */
    public List<TimelineView.Tick> getDayTicks() {
        List<TimelineView.Tick> dayTimes = new ArrayList<>();
        dayTimes.addAll(this.dayTicks);
        return dayTimes;
    }

    public void setNoFileListener(NoFileListener noFileListener) {
        this.noFileListener = noFileListener;
    }

    public void setRangeListener(RangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void setLiveListener(LiveListener liveListener) {
        this.liveListener = liveListener;
    }

    /**
     * A tick's x is an absolute view coordinate. time holds the local hour and minute used for the
     * label and the large-tick choice.
     */
    public static class Tick {
        float x;
        long timeMs;
        Time time;

        Tick(float x, long timeMs, Time time) {
            this.x = x;
            this.timeMs = timeMs;
            this.time = time;
        }
    }
}
