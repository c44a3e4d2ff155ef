/*
 * Runs a two-link permission chain, a demo-account check followed by an owner check, against
 * requests made from a regular or demo account and, where needed, a device with a given owner
 * type. Each test asserts allow or refuse for one combination of demo flag, owner type and action.
 */
package com.nordaren.core.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmPermissonAction;

import org.junit.Test;

public class PermissionCheckerTest {

    /**
     * A fresh chain is built on every call: the demo checker is the head, and the owner checker is
     * attached behind it with setNext.
     */
    private static PermissionChecker chain() {
        PermissionChecker checker = new DemoPermissionChecker();
        checker.setNext(new OwnerPermissionChecker());
        return checker;
    }

    /**
     * The demo flag is the only input the tests vary; the other constructor values stay the same
     * for every request.
     */
    private static XmAccount account(boolean demo) {
        XmAccount account = new XmAccount("user", "psw", 1, 7, 1);
        account.setDemo(demo);
        return account;
    }

    /**
     * Returns the chain's verdict for one action on a device whose owner type is set to ownerType,
     * asked by a demo or regular account.
     */
    private static boolean allowed(boolean demo, int ownerType, XmPermissonAction action) {
        XmDevice device = new XmDevice();
        device.setmOwnerType(ownerType);
        return chain().check(new ActionRequest(action, account(demo), device));
    }

    @Test
    public void demoAccountIsRefusedWhatItsOwnDeviceAllows() {
        // The same owner-type-0 device allows Ctrl_Share for a regular account and refuses it for
        // a demo one, so the demo flag alone flips the result.
        assertTrue(allowed(false, 0, XmPermissonAction.Ctrl_Share));
        assertFalse(allowed(true, 0, XmPermissonAction.Ctrl_Share));
        // Account-level actions use the two-argument ActionRequest with no device: Account_AddDev
        // is refused for demo and allowed otherwise.
        assertFalse(chain().check(new ActionRequest(XmPermissonAction.Account_AddDev, account(true))));
        assertTrue(chain().check(new ActionRequest(XmPermissonAction.Account_AddDev, account(false))));
    }

    @Test
    public void sharedDevicesAreLimitedByShareType() {
        // Owner type 1 refuses brightness but allows talk and device deletion.
        assertFalse(allowed(false, 1, XmPermissonAction.Set_Brightness));
        assertTrue(allowed(false, 1, XmPermissonAction.Ctrl_Talk));
        assertTrue(allowed(false, 1, XmPermissonAction.Ctrl_DeleteDevice));

        // Owner type 2 refuses talk and cloud purchase but still allows remote file search.
        assertFalse(allowed(false, 2, XmPermissonAction.Ctrl_Talk));
        assertFalse(allowed(false, 2, XmPermissonAction.CloudFile_Buy));
        assertTrue(allowed(false, 2, XmPermissonAction.Ctrl_SearchRemoteFile));
    }
}
