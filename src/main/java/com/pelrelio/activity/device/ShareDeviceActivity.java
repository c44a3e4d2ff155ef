/*
 * Shows which users a camera is shared with, and lets the user add a share by account (an email or
 * phone number) or remove one by tapping it. onCreate reads the camera id and uuid from the
 * intent, wires the views and the adapter, then asks xmSystem for the share list. Network
 * callbacks post messages to shareHandler, which refills sharedUsers in place and switches between
 * the list and the empty view. Adding or removing a user reloads the whole list on success.
 * Failures go through handleError, which shows a toast for the error codes it knows.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceActivity extends BaseActivity implements ErrorCallback {
    /**
     * 分享设备消息
     */
    private static final int MSG_NET_SHARE_TO_EACH = 0x64;
    /**
     * Handler message codes: MSG_NET_SHARE_TO_EACH carries the new list in obj,
     * MSG_NET_SHARE_USER_REMOVED carries a list index in arg1, and MSG_NET_SHARE_DEV_FAILED means
     * loading the list failed.
     */
    private static final int MSG_NET_SHARE_DEV_FAILED = 0x67;
    private static final int MSG_NET_SHARE_USER_REMOVED = 0x66;
    /**
     * The adapter is built on this same list object, so it must only be changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private List<XmSharedUserInfo> sharedUsers = new ArrayList<>();
    private ShareDeviceHandler shareHandler;
    private String deviceUuid;
    private TextView emptyView;
    private ShareUserAdapter adapter;
    private ListView shareListView;
    private InfoDialog addUserDialog;
    private ImageButton titleButton;
    private InfoDialog reminderDialog;
    /**
     * Stays -1 when the intent has no "cameraid" extra, and that -1 is then sent to every xmSystem
     * call.
     */
    private int cameraId = -1;

    /**
     * Network callbacks post messages here instead of touching the views themselves, so the list
     * and its views are only changed from this handler.
     */
    private class ShareDeviceHandler extends WeakHandler<ShareDeviceActivity> {

        public ShareDeviceHandler(ShareDeviceActivity activity) {
            super(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(ShareDeviceActivity activity, Message msg) {
            switch (msg.what) {

                case MSG_NET_SHARE_TO_EACH:
                    List<XmSharedUserInfo> newShareUser = (List<XmSharedUserInfo>) msg.obj;
                    // Clearing and refilling the list, rather than replacing it, keeps the
                    // adapter's reference valid before notifyDataSetChanged.
                    activity.sharedUsers.clear();
                    activity.sharedUsers.addAll(newShareUser);
                    if (sharedUsers.size() > 0) {// 共享设备列表不为空则隐藏无共享用户界面，显示共享列表界面
                        emptyView.setVisibility(View.GONE);
                        shareListView.setVisibility(View.VISIBLE);
                    } else {
                        shareListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // 更新列表
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_NET_SHARE_USER_REMOVED:
                    int position = msg.arg1;
                    // position is an int, so this calls remove(int index); an index outside the
                    // list throws.
                    activity.sharedUsers.remove(position);
                    if (sharedUsers.size() > 0) {// 共享设备列表不为空则隐藏无共享用户界面，显示共享列表界面
                        emptyView.setVisibility(View.GONE);
                        shareListView.setVisibility(View.VISIBLE);
                    } else {
                        shareListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // 更新列表
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_NET_SHARE_DEV_FAILED:
                    // On failure the empty view is shown, but sharedUsers keeps whatever it held
                    // before.
                    shareListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Sets the title, finds the views, binds the adapter to sharedUsers and starts the first load;
     * shareHandler must already exist, because the load callbacks post to it.
     */
    private void registerAlarmReceiver() {
        setBarTitle(R.string.share_device);

        emptyView = (TextView) findViewById(R.id.no_share_user);
        shareListView = (ListView) findViewById(R.id.listview_share_dev);

        titleButton = (ImageButton) findViewById(R.id.imgbtn_common_title);
        // onViewClick maps this button's id to the add-user dialog.
        titleButton.setOnClickListener(this);

        adapter = new ShareUserAdapter(sharedUsers, this);
        shareListView.setAdapter(adapter);
        shareListView.setSelector(R.drawable.listview_selector);
        loadSharedUsers();
    }

    /**
     * Finds the user id by exact username match; if two entries matched, the last one would win,
     * and if none match, userId stays -1 and is still sent to the server.
     */
    private void removeShareUser(final int position, String userName) {
        int userId = -1;
        for (int i = 0; i < sharedUsers.size(); i++) {
            if (sharedUsers.get(i).getUsername().equals(userName)) {
                userId = sharedUsers.get(i).getUserid();
            }
        }

        Logger2.info("AAAAA", "ShareDeviceActivity ===netTaskRemoveShareUser=== :" + cameraId + "," + userId);

        // On success the list is fetched again from the server instead of being edited locally; on
        // error a known code gets its own toast, and any other code gets the generic operate_err
        // toast.
        xmSystem.xmDeleteShareDevice(cameraId, userId, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {

                if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                    ToastUtils.showShort(ShareDeviceActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc() {
                loadSharedUsers();
            }
        });
    }

    /**
     * Accepts an account only if StringUtil sees it as an email or a phone number; otherwise it
     * shows account_format_error and returns false.
     */
    private boolean isAccountFormatValid(String account) {
        boolean passCheck = true;
        if (StringUtil.isEmail(account) || StringUtil.isPhoneNumber(account)) {
            passCheck = true;
        } else {
            ToastUtils.showShort(this, R.string.account_format_error);
            passCheck = false;
        }
        return passCheck;
    }

    /**
     * 点击共享用户时弹出删除确认框
     */
    private void cancelLoading() {
        // position and userName are captured when the row is tapped, so confirming the dialog
        // removes the user that was tapped even if the list has changed since.
        shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final String userName = sharedUsers.get(position).getUsername();
                reminderDialog = createConfirmDialog(R.string.reminder, R.string.delete_shared_user, null, null, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        removeShareUser(position, userName);
                    }
                }, null);
                reminderDialog.show();
            }
        });
    }

    /**
     * Returns false as soon as one entry's username equals userName exactly (case-sensitive), and
     * true for an empty list.
     */
    private boolean isUserNotShared(String userName) {
        for (int i = 0; i < sharedUsers.size(); i++) {
            if (userName.equals(sharedUsers.get(i).getUsername())) {
                return false;
            }
        }
        return true;
    }

    private void showAddUserDialog() {
        addUserDialog = new InfoDialog(this);
        addUserDialog.setInput(true, "", 64, null, null).setTitleText(R.string.add_shared_users).setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The loading indicator is shown before validation, so each rejecting branch below
                // must hide it; on the share path, shareToUser's callbacks hide it.
                showLoadingWithoutCancel();
                String toName = addUserDialog.getInputText().toString();
                if (isAccountFormatValid(toName)) {
                    if (isUserNotShared(addUserDialog.getInputText())) {
                        shareToUser(addUserDialog.getInputText());
                    } else {
                        hideLoading();
                        ToastUtils.showShort(ShareDeviceActivity.this, R.string.safe_name_already_exist);
                    }
                } else {
                    hideLoading();
                }
            }
        });
        addUserDialog.show();
    }

    /**
     * Loading is hidden in both callbacks. If onSuc delivers null, no message is posted and the
     * views keep their current state.
     */
    private void loadSharedUsers() {
        showLoadingWithoutCancel();
        xmSystem.xmGetDeviceSharedUsers(cameraId, new OnXmListener() {

            private void handleSharedUsers(List<XmSharedUserInfo> sharedUserInfos) {
                hideLoading();
                if (sharedUserInfos != null) {
                    for (int i = 0; i < sharedUserInfos.size(); i++) {
                        AppLog.log("AAAAAA  =====xmGetDeviceSharedUsers=====onSuc:size=" + sharedUserInfos.size() + ",Username:" + sharedUserInfos.get(i).getUsername() + ",Userid:" + sharedUserInfos.size() + "," + sharedUserInfos.get(i).getUserid());
                    }
                    // The list is handed to the handler in obj; the handler copies its items into
                    // sharedUsers.
                    Message msg = shareHandler.obtainMessage(MSG_NET_SHARE_TO_EACH);
                    msg.obj = sharedUserInfos;
                    shareHandler.sendMessage(msg);
                }
            }

            @Override
            public void onSuc(Object o) {
                handleSharedUsers((List<XmSharedUserInfo>) o);
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                AppLog.log("AAAAA  =====xmGetDeviceSharedUsers=====OnErr:" + xmErrInfo.errCode);
                hideLoading();
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
                // Posted after handleError so the list area falls back to the empty view whatever
                // toast was shown.
                Message msg = shareHandler.obtainMessage(MSG_NET_SHARE_DEV_FAILED);
                shareHandler.sendMessage(msg);
            }
        });
    }

    private void shareToUser(String toName) {
        xmSystem.xmShareDevice(cameraId, deviceUuid, toName, new OnXmListener() {

            // On success the list is reloaded, so the new entry shown comes from the server's
            // answer.
            private void handleShareResult(Integer userId) {
                hideLoading();
                ToastUtils.showShort(ShareDeviceActivity.this, R.string.safe_add_suc);
                loadSharedUsers();
            }

            @Override
            public void onSuc(Object o) {
                handleShareResult((Integer) o);
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                AppLog.log("AAAAA  =====xmShareDevice=====OnErr:" + xmErrInfo.errCode);
                hideLoading();
                // handleError returns false for codes it does not map; only then is the generic
                // operate_err toast shown, which avoids showing two toasts.
                if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                    ToastUtils.showShort(ShareDeviceActivity.this, R.string.operate_err);
                }
            }
        });
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.imgbtn_common_title:
                showAddUserDialog();
                break;
        }
    }

    /**
     * Chooses a toast by errCode alone and returns true when it showed one. For example, 417 shows
     * share_to_limit and returns true; 500 reaches default, shows nothing and returns false, so
     * the caller shows its own message.
     */
    @Override
    public boolean handleError(int sourceType, int errCode) {
        boolean errorHandled = true;
        switch (errCode) {
            case 416:// 不能分享给自己
                ToastUtils.showShort(this, R.string.not_share_for_yourself);
                break;
            case 417:// 最多共享限制
                // 分享至 不可以超过最多共享数量
                ToastUtils.showShort(this, R.string.share_to_limit);
                break;
            case 418:
                ToastUtils.showShort(this, R.string.operate_err);
                break;
            case 102:// 设置的用户不存在
                ToastUtils.showShort(this, R.string.shared_device_failed_no_user);
                break;
            default:
                errorHandled = false;
                break;
        }
        return errorHandled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        // With no current account the activity finishes at once, and no views, handler or
        // listeners are set up.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                cameraId = intent.getExtras().getInt("cameraid", -1);
                deviceUuid = intent.getExtras().getString("uuid");
            }
            Logger2.info("AAAAAAAAAA", "ShareDeviceActivity   mCameraId:" + cameraId + ",mUuId:" + deviceUuid);
            // The handler is created before registerAlarmReceiver, because that call starts
            // loadSharedUsers, whose callbacks post to shareHandler.
            shareHandler = new ShareDeviceHandler(this);
            registerAlarmReceiver();
            cancelLoading();
            // Registers this activity's handleError with the base activity's error handling.
            registerErrorCallback(this);
        }
    }


}
