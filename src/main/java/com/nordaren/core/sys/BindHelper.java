/*
 * Declares the bind state query and its four-way callback. BinderCore implements it, and LanWork
 * and its subclasses hold one as binder.
 */
package com.nordaren.core.sys;

import com.nordaren.core.model.XmErrInfo;

/**
 * Asks who a camera is bound to; exactly one listener method is called, on a worker thread.
 */
public interface BindHelper {

    void getBindState(String xmid, BindListener listener);

    interface BindListener {
        void onBindBySelf();

        void onBindByOther();

        void onUnBind();

        void onErr(XmErrInfo errInfo);
    }
}
