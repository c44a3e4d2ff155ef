/*
 * Runs account requests on background tasks through the native API and reports each outcome to the
 * caller's listener: account-existence check, verify-code send and check, registration, and two
 * kinds of password reset. Each operation keeps its own future field, so only one request of a
 * kind runs at a time. A second call while one is running gets an error callback and returns
 * false. Verify-code sends also share the codeLimits map with CodeTimer, which counts each
 * account's 90-second wait down and reports it to the time-limit listener.
 */
package com.nordaren.core.sys;

import android.support.annotation.NonNull;

import com.nordaren.core.settings.AccountCodec;
import com.nordaren.core.config.CoreConstants;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.OnCheckVerifyCodeListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVerifyCodeTimeLimitListener;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.timer.DelayedTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountManager extends BaseManager implements IXmAccountManager {

    /**
     * Package-private, so instances can only be created from within com.nordaren.core.sys.
     */
    AccountManager() {
    }

    private RequestTask.ChainedFuture resetOldPswTask = null;

    private RequestTask.ChainedFuture resetVerifyCodeTask = null;

    /**
     * Per-account countdown for the verify-code wait; active stays false while the send request is
     * pending, so the timer does not count it down yet.
     */
    private class CodeLimit {
        //剩余时间，单位：秒
        public  Integer remaining;
        public  boolean active;


        CodeLimit(int seconds, boolean isActive) {
            remaining = seconds;
            active = isActive;
        }

        synchronized void setActive(boolean isActive) {
            active = isActive;
        }

    }

    /**
     * Shared ticker for every CodeLimit; xmGetVerifycode creates it and starts it with a 1000 ms
     * delay once a send succeeds.
     */
    private class CodeTimer extends DelayedTask {

        private CodeTimer() {
            super(false);
        }

        @Override
        public void onTick() {
            // Locks the same map the request threads lock for put and remove, so a tick never sees
            // a half-updated map.
            synchronized (codeLimits)
            {
                // Walks the entries with an explicit iterator so expired ones can be removed
                // mid-loop without a ConcurrentModificationException.
                Iterator<Map.Entry<String, CodeLimit>> iterator = codeLimits.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<String, CodeLimit> entry = iterator.next();
                    final String key = entry.getKey();
                    CodeLimit cl = codeLimits.get(key);
                    // Inactive entries (send still in flight) are skipped and keep their full
                    // remaining value.
                    if (cl.active) {
                        cl.remaining--;

                        // Example: an entry at 1 drops to 0 here and is removed, but the listener
                        // below is still told 0 on that same tick, which signals the wait is over.
                        if (cl.remaining <= 0)
                        {
                            iterator.remove();
                        }

                        if (timeLimitListener != null)
                            timeLimitListener.onTimeChange(key, cl.remaining);

                    }
                }

            }

            // Stops the timer once no account is waiting; a later send restarts it.
            if(codeLimits.size() == 0) cancel();
        }
    }


    /**
     * Keyed by the userName exactly as the caller passed it, not the encoded form sent to the
     * native API.
     */
    private HashMap<String, CodeLimit> codeLimits = new HashMap<>();

    /**
     * Created lazily on the first send and reused after that, rather than made once per account.
     */
    private CodeTimer codeTimer = null;

    @Override
    public void setOnVerifyCodeTimeLimitListener(@NonNull OnXmVerifyCodeTimeLimitListener timeLimitListener) {
        this.timeLimitListener = timeLimitListener;
    }

    /**
     * May stay null; ticks then count down without notifying anyone.
     */
    private OnXmVerifyCodeTimeLimitListener timeLimitListener;


    private RequestTask.ChainedFuture getCodeTask = null;


    private RequestTask.ChainedFuture verifyCodeTask = null;

    private  RequestTask.ChainedFuture checkAccountTask = null;

    @Override
    public boolean xmCheckAccountExist(@NonNull final String userName, @NonNull final OnXmListener<Boolean> listener) {
        // A finished future counts as free, so a new request may start even if the field was not
        // yet cleared.
        if (checkAccountTask == null || checkAccountTask.isDone()) {

            checkAccountTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmCheckAccountExist thread");
                    Boolean exists = sysApi.native_xmCheckAccountExist(AccountCodec.encode(userName));
                    // A null result means the native call failed; the error details are read back
                    // from the system interface.
                    if (exists == null) {
                        listener.onErr(system.xmGetErrInfo());
                    } else if (exists) {
                        listener.onSuc(true);
                    } else {
                        listener.onSuc(false);
                    }
                    logger.log("xmCheckAccountExist typeid: "+ CoreConstants.appTypeId + " username: "+ AccountCodec.encode(userName));
                    // Clearing the field after the callbacks lets the next call of this kind
                    // through.
                    checkAccountTask = null;
                }
            });

            return true;
        } else {
            listener.onErr(new XmErrInfo(119L, 500001L, "task already running"));
            return false;
        }

    }

    @Override
    public boolean xmCheckVerifyCode(@NonNull final String userName, @NonNull final String verifyCode, @NonNull final OnCheckVerifyCodeListener listener) {
        if (verifyCodeTask == null || verifyCodeTask.isDone()) {
            verifyCodeTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmCheckVerifyCode thread");
                    Integer res = sysApi.native_xmCheckVerifyCode(AccountCodec.encode(userName), verifyCode);
                    if (res == null) {
                        listener.onErr(system.xmGetErrInfo());
                    } else {
                        // Result 0, 1 and 2 map to success, code not found and code wrong; any
                        // other value triggers no callback at all.
                        if (res == 0) {
                            listener.onSuc();
                        } else if (res == 1) {
                            listener.onCodeNotExist();
                        } else if (res == 2) {
                            listener.onCodeNotCorrect();
                        }
                    }
                    logger.log("xmCheckVerifyCode typeid: "+ CoreConstants.appTypeId + " username: "+ AccountCodec.encode(userName));
                    verifyCodeTask = null;
                }
            });

            return true;
        } else {
            listener.onErr(new XmErrInfo(118L, 500001L, "task already running"));
            return false;
        }

    }

    @Override
    public boolean xmGetVerifycode(@NonNull final String userName, @NonNull final OnXmSimpleListener listener) {
        if (getCodeTask == null || getCodeTask.isDone()) {

            // Any entry with time left blocks a new send for that account, including one whose
            // previous send is still pending.
            CodeLimit cl = codeLimits.get(userName);

            if (cl != null && cl.remaining > 0) {
                listener.onErr(new XmErrInfo(117L, 500006L, "get verifycode limit in 90 sec every account"));
                return false;
            }

            // Created before the entry is stored, because the request thread's failure and success
            // paths both use codeTimer without a null check.
            if (codeTimer == null)
                codeTimer = new CodeTimer();

            synchronized (codeLimits)
            {
                // 始终把时间初始化成90，但是发送请求成功以后再开启计时，保证计时能够和真实请求相匹配
                codeLimits.put(userName, new CodeLimit(90, false));
            }

            getCodeTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmGetVerifycode thread");
                    boolean success = sysApi.native_xmGetVerifyCode(AccountCodec.encode(userName), AccountCodec.encode(CoreConstants.appName), CoreConstants.appTypeId);
                    // On failure the entry is dropped, so the account can ask again at once
                    // instead of waiting 90 seconds.
                    if (!success) {
                        synchronized (codeLimits)
                        {
                            codeLimits.remove(userName);
                            if (codeLimits.isEmpty()) codeTimer.cancel();
                        }

                        listener.onErr(system.xmGetErrInfo());
                    } else {
                        listener.onSuc();

                        // Counting starts only now. The direct onTick reports the first value
                        // right away: an entry set to 90 is reported as 89 before the timer's
                        // first scheduled tick.
                        codeLimits.get(userName).setActive(true);
                        codeTimer.onTick();
                        codeTimer.start(1000L, true);
                    }
                    logger.log("xmGetVerifycode typeid: "+ CoreConstants.appTypeId + " username: "+ AccountCodec.encode(userName));
                    getCodeTask = null;
                }
            });

            return true;
        } else {
            listener.onErr(new XmErrInfo(117L, 500001L, "task already running"));
            return false;
        }

    }

    private RequestTask.ChainedFuture registerTask = null;

    @Override
    public boolean xmRegisterAccount(@NonNull final String userName, @NonNull final String verifyCode, @NonNull final String psw, @NonNull final OnXmSimpleListener listener) {
        if (registerTask == null || registerTask.isDone()) {
            registerTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmRegisterAccount thread");
                    // Unlike the check and send methods, this request is logged only when it
                    // succeeds.
                    boolean success = sysApi.native_xmRegisterAccount(AccountCodec.encode(userName), verifyCode, psw, 1);
                    if (!success) {
                        listener.onErr(system.xmGetErrInfo());
                    } else {
                        logger.log("xmRegisterAccount typeid: "+ CoreConstants.appTypeId + " username: "+ AccountCodec.encode(userName));
                        listener.onSuc();
                    }
                    registerTask = null;
                }
            });

            return true;
        } else {
            listener.onErr(new XmErrInfo(120L, 500001L, "task already running"));
            return false;
        }

    }

    @Override
    public boolean xmResetPswByOldPsw(@NonNull final String userName, @NonNull final String oldPsw, @NonNull final String newPsw, @NonNull final OnXmSimpleListener listener) {

        // Same one-at-a-time gate as the other requests, with its own future, so a reset by old
        // password and a reset by verify code can run side by side.
        if (resetOldPswTask == null || resetOldPswTask.isDone()) {
            resetOldPswTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmResetPswByOldPsw thread");
                    boolean success = sysApi.native_xmResetPswByPsw(AccountCodec.encode(userName), oldPsw, newPsw);
                    if (!success) {
                        listener.onErr(system.xmGetErrInfo());
                    } else {
                        logger.log("xmResetPswByOldPsw typeid: "+ CoreConstants.appTypeId + " username: "+ AccountCodec.encode(userName));
                        listener.onSuc();
                    }
                    resetOldPswTask = null;
                }
            });

            return true;
        } else {
            listener.onErr(new XmErrInfo(115L, 500001L, "task already running"));
            return false;
        }
    }

    @Override
    public boolean xmResetPswByVerifycode(@NonNull final String userName, @NonNull final String verifyCode, @NonNull final String newPsw, @NonNull final OnXmSimpleListener listener) {
        if (resetVerifyCodeTask == null || resetVerifyCodeTask.isDone()) {
            resetVerifyCodeTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmResetPswByVerifycode thread");
                    // The verify code goes to the native API unencoded; only the user name passes
                    // through AccountCodec.
                    boolean success = sysApi.native_xmResetPswByVerifyCode(AccountCodec.encode(userName), verifyCode, newPsw);
                    if (!success) {
                        listener.onErr(system.xmGetErrInfo());
                    } else {
                        logger.log("xmResetPswByVerifycode typeid: "+ CoreConstants.appTypeId + " username: "+ AccountCodec.encode(userName));
                        listener.onSuc();
                    }
                    resetVerifyCodeTask = null;
                }
            });
            return true;
        } else {
            listener.onErr(new XmErrInfo(116L, 500001L, "task already running"));
            return false;
        }


    }
}
