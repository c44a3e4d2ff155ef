/*
 * Answers bind state queries by running the native lookup on a RequestTask worker and mapping the
 * result to one BindListener call. getBindState therefore returns before the listener fires.
 */
package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.RequestTask;

/**
 * Bind state queries against the platform.
 */
public class BinderCore extends BaseManager implements BindHelper {

    private final Context context;

    public BinderCore(Context context) {
        this.context = context;
    }

    @Override
    public void getBindState(final String xmid, final BindListener listener) {
        RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("getBindState thread");
                Integer state = sysApi.native_getBindState(xmid);
                // A null state reports the system's error info, 1 means bound by self and 2 bound
                // by another. Any other value, such as 0 or 3, is reported as unbound.
                if (state == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else if (state == 1) {
                    listener.onBindBySelf();
                } else if (state == 2) {
                    listener.onBindByOther();
                } else {
                    listener.onUnBind();
                }
            }
        });
    }
}
