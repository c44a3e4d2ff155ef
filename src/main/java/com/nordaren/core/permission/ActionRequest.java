/*
 * Bundles the action, account and optional device that a permission check looks at. All three
 * fields are final, so a request cannot change once built.
 */
package com.nordaren.core.permission;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmPermissonAction;

public class ActionRequest {
    private final XmPermissonAction action;
    private final XmAccount account;
    private final XmDevice device;

    /**
     * Account-level form: delegates with a null device.
     */
    public ActionRequest(XmPermissonAction action, XmAccount account) {
        this(action, account, null);
    }

    public ActionRequest(XmPermissonAction action, XmAccount account, XmDevice device) {
        this.action = action;
        this.account = account;
        this.device = device;
    }

    public XmPermissonAction getAction() {
        return action;
    }

    /**
     * The logged-in account the request is made for.
     */
    public XmAccount getDeviceInfo() {
        return account;
    }

    /**
     * The device acted on, or null for an account-level request.
     */
    public XmDevice getOwnerInfo() {
        return device;
    }
}
