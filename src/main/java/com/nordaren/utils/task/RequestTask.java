/*
 * Runs background work on one shared cached thread pool, in two forms. RequestTask is an AsyncTask
 * whose RequestHandler turns a NetRequest into a NetResult off the main thread, then sends the
 * result to a RequestListener as a success or an error. ChainedFuture wraps plain runnables,
 * records whether each has started or finished, and can run a successor inline once it ends.
 * submitDelayed adds an optional timeout: entries in pendingEntries are counted down by a
 * ThrottleTimer, which cancels a task left waiting too long and tells its AbandonListener.
 */
package com.nordaren.utils.task;

import android.os.AsyncTask;
import android.util.Log;

import com.nordaren.utils.task.NetResult.NetError;
import com.nordaren.utils.task.NetResult.NetRequest;
import com.nordaren.utils.task.NetResult.NetSuccess;
import com.nordaren.utils.timer.DelayedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("rawtypes")
public class RequestTask extends AsyncTask {

    /**
     * 任务超时仍未开始执行时的回调接口
     *
     */
    public interface AbandonListener {
        /**
         * Called from ThrottleTimer.onTick, and only for a task that was still CREATED, meaning it
         * had not begun running, when its threshold was reached.
         */
        void onAbandoned(ChainedFuture task);
    }

    /**
     * 用于请求返回NetResult
     *
     */
    private RequestHandler requestHandler;

    /**
     * 请求结果的分发器
     */
    private RequestListener listener;

    public interface ErrorListener {
        void onError(String msg);
    }

    /**
     * Shared by submit, submitDelayed and executeRequest; runnables the pool rejects are dropped
     * by SilentRejectionHandler, and no exception reaches the caller.
     */
    public static final Executor executor;
    static {
        executor = Executors.newCachedThreadPool();
        ((ThreadPoolExecutor)executor).setRejectedExecutionHandler(new SilentRejectionHandler());
    }

    public static ErrorListener errorListener;

    public static ChainedFuture submit(Runnable r){
        ChainedFuture future = new ChainedFuture(r);
        executor.execute(future);
        return future;
    }
    private static ThrottleTimer timer;

    /**
     * A timeout entry is created only when the callback is non-null and second is positive;
     * otherwise this behaves like submit. start only ever raises the timer's remaining count. With
     * 3 ticks left, a call with 10 sets 10, while a call with 2 leaves 3, so each entry has enough
     * ticks to reach its threshold.
     */
    public static ChainedFuture submitDelayed(Runnable r, AbandonListener callback, int second) {
        ChainedFuture future = new ChainedFuture(r);
        if (callback != null && second > 0) {
            synchronized (pendingEntries) {
                pendingEntries.add(new PendingEntry(callback, future, second));
            }
            if (timer == null) {
                timer = new ThrottleTimer();
            }
            timer.start(second);
        }
        executor.execute(future);
        return future;
    }

    public static final synchronized void setErrorListener(ErrorListener eListener) {
        errorListener = eListener;

    }

    public RequestTask(RequestHandler reqHandler, RequestListener l) {
        requestHandler = reqHandler;
        listener = l;
    }

    /**
     * A fresh RequestTask is built on each call, because an AsyncTask instance can be executed
     * only once; the single request is passed as a NetRequest array.
     */
    public static <K> void executeRequest(RequestHandler reqHandler, RequestListener l, NetRequest req) {
        RequestTask reqTask;
        reqTask = new RequestTask(reqHandler, l);
        reqTask.executeOnExecutor(executor, new NetRequest[]{req});
    }

    /**
     * The static AsyncTask.execute(Runnable) goes to AsyncTask's default serial executor rather
     * than the pool above, so runnables posted here run one at a time.
     */
    public static ChainedFuture postTask(Runnable r){
        ChainedFuture chain = new ChainedFuture(r);
        execute(chain);
        return chain;
    }

    /**
     * With null or empty params, the handler is called with a null request.
     */
    protected NetResult runRequest(NetRequest... params) {
        NetRequest req = null;
        if (params != null && params.length != 0) {
            req = params[0];
        }
        return this.requestHandler.handle(req);
    }

    /**
     * Runs on the main thread after doInBackground. A result that is neither NetError nor
     * NetSuccess, null included, throws here, but only when a listener is set.
     */
    protected void deliverResult(NetResult result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (result instanceof NetError) {
                listener.onError((NetError)result);
            } else if (result instanceof NetSuccess) {
                listener.onSuccess((NetSuccess)result);
            } else {
                //抛出异常
                throw new RuntimeException("return a result neithor instance of NetErr nor NetSuc");
            }
        }
    }

    protected void deliverProgress(Void... values) {
        super.onProgressUpdate(values);
    }

    protected void deliverCancel(NetResult result) {
        super.onCancelled(result);
    }

    /**
     * The cast succeeds because executeRequest passes an array created as NetRequest[]; a plain
     * Object[] would fail here.
     */
    @Override
    protected Object doInBackground(Object[] os) {

        return runRequest((NetRequest[])os);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * After a cancel, AsyncTask calls this instead of onPostExecute, so the listener gets neither
     * onSuccess nor onError.
     */
    @Override
    protected void onCancelled(Object result) {
        NetResult r = (NetResult)result;
        deliverCancel(r);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((NetResult)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] os) {
        deliverProgress((Void[])os);
    }

    /**
     * elapsed counts timer ticks since the entry was added, and threshold is the tick count at
     * which the task is cancelled.
     */
    private static class PendingEntry {
        AbandonListener callback;
        ChainedFuture task;
        int elapsed;
        int threshold;

        PendingEntry(AbandonListener cb, ChainedFuture ntask, int second) {
            callback = cb;
            task = ntask;
            threshold = second;
        }
    }

    private static class SilentRejectionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

        }
    }

    /**
     * submitDelayed adds entries, onTick removes timed-out ones, and ChainedFuture.run removes an
     * entry once its task finishes; every access locks the list itself.
     */
    private static List<PendingEntry> pendingEntries = new ArrayList<PendingEntry>();

    private static class ThrottleTimer extends DelayedTask {

        ThrottleTimer() {
            super(true);
        }

        int total = 0;
        int remaining = 0;

        @Override
        public
        synchronized void onTick() {
            remaining--;

            // 找超时操作
            try {
                synchronized (pendingEntries) {
                    for (int k = 0; k < pendingEntries.size(); k++) {
                        PendingEntry e = pendingEntries.get(k);
                        e.elapsed++;
                        // Every entry ages by one per tick. cancel(true) leaves state unchanged,
                        // so a task that never started is still CREATED and its callback fires.
                        // k-- stops the following entry from being skipped after a removal. For
                        // example, an entry added with 3 is cancelled on the third tick.
                        if (e.elapsed == e.threshold) {
                            e.task.cancel(true);
                            if (e.task.getState() == ChainedFuture.CREATED && null != e.callback) {
                                e.callback.onAbandoned(e.task);
                            }
                            pendingEntries.remove(k);
                            k--;
                        }
                    }
                }
            }catch (Exception ex){

            }

            // The timer stops once the longest countdown reaches zero; the next submitDelayed
            // restarts it through start.
            if (remaining == 0) {
                cancel();
            }
        }

        synchronized public void start(int second) {
            if (remaining < second) {
                total = second;
                remaining = second;
            }

            if (!isRunning()) {
                scheduleNext();
            }
        }

        public void scheduleNext() {
            start(1000, true);
        }
    }

    /**
     * State goes CREATED, then STARTED, then FINISHED. A successor made by chain is never
     * submitted to any executor; it runs on the same thread straight after this task, inside run.
     */
    public static class ChainedFuture extends FutureTask<Void> {

        private final static int CREATED = 0;
        private final static int STARTED = 1;
        private final static int FINISHED = 2;

        private Runnable runnable;

        private ChainedFuture parentTask;
        private ChainedFuture nextTask;

        private volatile int state = CREATED;
        private final Object stateLock = new Object();

        private int depth = 0;

        public ChainedFuture(final Runnable runnable, final ChainedFuture p) {
            super(runnable, null);
            this.runnable = runnable;
            this.parentTask = p;
        }

        private boolean cancelRequested;

        public ChainedFuture(final Runnable runnable) {
            super(runnable, null);
            this.runnable = runnable;
            this.cancelRequested = false;
        }

        private void setState(int state) {
            synchronized (stateLock) {
                this.state = state;
            }
        }

        public int getState() {
            return this.state;
        }

        /**
         * Returns null once this task has finished, because its run would never reach a new
         * successor. Only one successor is kept, so a second call replaces the first.
         */
        public ChainedFuture chain(final Runnable runnable) {
            synchronized (stateLock) {
                if (state == FINISHED) {
                    return null;
                }

                nextTask = new ChainedFuture(runnable, this);
                nextTask.depth = this.depth + 1;
            }

            return nextTask;
        }

        private Lock runLock = new ReentrantLock();

        @Override
        public boolean cancel(boolean b) {
            // While run() holds runLock, tryLock fails and the call falls through to
            // FutureTask.cancel. With the lock free and the task not started, cancelRequested is
            // set so run() skips it, and the future is marked cancelled, so isDone and get() end.
            if (runLock.tryLock()) {
                if (getState() == CREATED) {
                    cancelRequested = true;
                    runLock.unlock();
                    return super.cancel(b);
                }
                runLock.unlock();
            }
            return super.cancel(b);
        }

        @Override
        public boolean isDone() {
            if (state == FINISHED) {
                return true;
            }
            return super.isDone();
        }

        @Override
        public void run() {
            try {
                // runLock stays held until the successor has also run, so a cancel from another
                // thread cannot take the tryLock path at any point during the chain.
                runLock.lock();
                // A cancel that came before start set cancelRequested, so the task returns without
                // running and is never marked STARTED.
                if (cancelRequested) {
                    runLock.unlock();
                    return;
                }

                setState(STARTED);

                try {
                    super.run();
                    // FutureTask.run keeps what the runnable threw; get() hands it on here.
                    if (!isCancelled()) {
                        get();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception from the runnable arrives through get() and is logged and
                    // passed to errorListener. The task still reaches FINISHED, and its successor
                    // still runs.
                    if (errorListener != null) {
                        errorListener.onError(" " + Thread.currentThread().getName() + " Exception " + e.getMessage());
                    }
                    Log.e("ExceptionRun","---   Exception ---" + e.getMessage());
                }
                setState(FINISHED);

                if (nextTask != null) {
                    nextTask.run();
                }

                //Runnable在运行完成后进行销毁
                runnable = null;
                runLock.unlock();

                // A task that has finished no longer needs its timeout entry, so it is removed
                // here and the timer cannot cancel or abandon it later.
                synchronized (pendingEntries) {
                    for (PendingEntry e : pendingEntries) {
                        if (e.task == this) {
                            pendingEntries.remove(e);
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onError(" " + Thread.currentThread().getName() + " Exception " + e.getMessage());
                }
                Log.e("ExceptionRun","---   Exception ---" + e.getMessage());
            }
        }
    }


}
