/*
 * Builds the account and app-settings screen, dispatching each row tap through onClick by view id.
 * onViewCreated first ends the activity if no account is logged in. Otherwise it snapshots the
 * owner-type-0 devices into DeviceItem entries, injects views, registers rows through
 * findAndBindClick, and hides rows and separators for local accounts. Tapping the clear row
 * deletes the cache directory on a RequestTask worker, showing a blocking loader that is hidden on
 * every outcome. Purchase, settings and password rows check demo status or account permissions
 * before starting their activities.
 */
package com.pelrelio.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.login.ChoiseCountryCode;
import com.pelrelio.activity.login.ResetPswHaveLoginActivity;
import com.pelrelio.activity.more.ActivityAbout;
import com.pelrelio.activity.more.ActivityAppSetting;
import com.pelrelio.activity.more.ActivityManual;
import com.pelrelio.activity.more.ActivityProblemFeedback;
import com.pelrelio.activity.more.BuyCloudListActivity;
import com.pelrelio.activity.more.LoggerSetActivity;
import com.pelrelio.base.AppFeatures;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.task.RequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class V2UserCenterFragment extends BaseFragment {
    private RelativeLayout appSettingRow;
    private RelativeLayout aboutRow;
    private RelativeLayout modifyPswRow;
    private RelativeLayout countryRow;
    private RelativeLayout purchaseRow;
    private InfoDialog countryDialog;
    /**
     * Snapshot of owned devices taken in onViewCreated; later status changes are not reflected.
     */
    private ArrayList<DeviceItem> deviceItems;
    /**
     * Reassigned from MonitorFactory each time the device list is read, in onViewCreated and
     * getCloudDevices.
     */
    private DeviceMonitor deviceManager;

    @ViewInject(R.id.v2_tv_title)
    private TextView title;

    /**
     * Only delegates to super; it serves as the target for the delayed success callback in
     * clearCache.
     */
    Handler uiHandler = new WeakHandler<V2UserCenterFragment>(this) {
        @Override
        public void handleMessage(V2UserCenterFragment fragment, Message msg) {
            super.handleMessage(fragment, msg);
        }
    };

    /**
     * Deletes files and recurses into subdirectories before removing the directory itself, since a
     * directory must be empty to delete. A plain file passed directly is left in place, and delete
     * results are not checked.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    if (child.isFile()) {
                        child.delete();
                    } else if (child.isDirectory()) {
                        deleteRecursively(child);
                    }
                }
                fileOrDirectory.delete();
            }

        }
    }

    /**
     * True for demo or local accounts; onViewCreated then labels the logout button as login.
     */
    private boolean isDemoOrLocalAccount() {
        return xmSystem.xmGetCurAccount().isDemo() || xmSystem.xmGetCurAccount().isLocal();
    }

    /**
     * Returns a new list holding only devices whose owner type is 0, in monitor order; it is never
     * null but may be empty.
     */
    private List<CameraItem> getCloudDevices() {
        List<CameraItem> clouditems = new ArrayList<>();
        deviceManager = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        ArrayList<CameraItem> cameraItems = (ArrayList<CameraItem>) (ArrayList) deviceManager.getDevices();
        for (int i = 0; i < cameraItems.size(); i++) {
            if (cameraItems.get(i).getDevice().getmOwnerType() == 0) {
                clouditems.add(cameraItems.get(i));
            }
        }
        return clouditems;
    }

    /**
     * False for null, a missing path or an empty directory; true for an existing plain file or a
     * directory with at least one entry.
     */
    private boolean hasCacheContent(File folder) {
        if (folder != null && folder.exists()) {
            if (folder.isDirectory() && folder.listFiles().length == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void showCountryDialog() {
        countryDialog = new InfoDialog(getActivity());
        countryDialog.setTitleText(R.string.dialog_title);
        countryDialog.setContentText("需要更改您定位的国家吗？");
        // Only the confirm button gets a listener; confirming opens the country picker.
        countryDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                openCountryChoice();
            }
        });
        countryDialog.show();
    }

    private void openCountryChoice() {
        Intent moreIntent = new Intent(getActivity(), ChoiseCountryCode.class);
        // The extra tells the country screen that location is wanted.
        moreIntent.putExtra("isNeedToLocation", true);
        startActivity(moreIntent);
    }

    /**
     * Shows a non-cancelable loader, then does file work off the main thread via RequestTask.
     */
    private void clearCache() {
        activity.showLoadingWithoutCancel();
        RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                String cacheUrl;
                try {
                    cacheUrl = CacheDirUtil.getCacheDir();
                    File folder = new File(cacheUrl);
                    if (hasCacheContent(folder)) {
                        deleteRecursively(folder);
                        // On success the loader stays for 2000 ms before hiding and the success
                        // toast, posted through uiHandler.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideLoading();
                                ToastUtils.showShort(activity, R.string.clear_suc);
                            }
                        }, 2000);
                    } else {
                        activity.hideLoading();
                        ToastUtils.showShort(activity, R.string.clear_no_file);
                    }
                } catch (Exception e) {
                    activity.hideLoading();
                    e.printStackTrace();

                }

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_log_out:
                // Logout is requested, then the exit animation plays and a blocking loader shows;
                // this method starts no next screen.
                xmSystem.xmLogout();
                activity.applyExitAnim();
                activity.showLoadingWithoutCancel();
                break;
            case R.id.purchase:
                if (xmSystem.xmGetCurAccount().isDemo()) {
                    ToastUtils.showLong(getContext(), R.string.you_do_not_have_this_permission);
                } else {
                    // Each getCloudDevices call rebuilds the filtered list; the purchase screen
                    // opens only when at least one owner-type-0 device exists.
                    if (getCloudDevices() == null || getCloudDevices().size() == 0) {
                        ToastUtils.showLong(getActivity(), R.string.no_camera);
                    } else {
                        startActivity(new Intent(activity, BuyCloudListActivity.class));
                        activity.applyEnterAnim();
                    }
                }
                break;
            case R.id.app_setting://应用设置
                XmAccount xmAccount = DeviceManager.getInstance().xmGetCurAccount();
                // With no current account the tap does nothing.
                if (xmAccount != null) {
                    if (xmAccount.isDemo()) {
                        ToastUtils.showShort(getActivity(), R.string.you_do_not_have_this_permission);
                    } else {
                        startActivity(new Intent(activity, ActivityAppSetting.class));
                        activity.applyEnterAnim();
                    }
                }
                break;
            case R.id.modify_psw:
                // Permission comes from the account check, not the demo flag used by the purchase
                // and settings rows.
                if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_ModifyPsw)) {
                    ToastUtils.showShort(this.getActivity(), R.string.you_do_not_have_this_permission);
                } else {
                    startActivity(new Intent(activity, ResetPswHaveLoginActivity.class));
                    activity.applyEnterAnim();
                }
                break;
            case R.id.manual://使用说明
                startActivity(new Intent(activity, ActivityManual.class));
                activity.applyEnterAnim();
                break;
            case R.id.choise_country:
                showCountryDialog();
                break;
            case R.id.feedback:
                startActivity(new Intent(activity, ActivityProblemFeedback.class));
                activity.applyEnterAnim();
                break;
            case R.id.about:
                startActivity(new Intent(activity, ActivityAbout.class));
                activity.applyEnterAnim();
                break;
            case R.id.logger_set:
                startActivity(new Intent(activity, LoggerSetActivity.class));
                activity.applyEnterAnim();
                break;
            case R.id.clear:
                clearCache();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_v2_user_center, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a logged-in account the host activity is finished and no view is set up.
        if (xmSystem.xmGetCurAccount() == null) {
            activity.finish();
        } else {
            deviceItems = new ArrayList<DeviceItem>();
            deviceManager = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
            ArrayList<CameraItem> cameraItems = (ArrayList<CameraItem>) (ArrayList) deviceManager.getDevices();
            // Only owner type 0 devices are copied, the same filter getCloudDevices uses.
            for (CameraItem cameraItem : cameraItems) {
                if (cameraItem.getDevice().getmOwnerType() == 0) {
                    DeviceItem item = new DeviceItem();
                    item.setName(cameraItem.getDevice().getmName());
                    item.setCameraId(cameraItem.getDevice().getmCameraId());
                    item.setOnline(cameraItem.isOnline());
                    deviceItems.add(item);
                }
            }
            // Must run before title is used, because title is filled by the @ViewInject
            // annotation.
            ViewUtils.inject(this, view);
            title.setText(R.string.app_setting);
            Button btnLogOut = (Button) findViewByIdFromActivity(R.id.btn_log_out);
            if (isDemoOrLocalAccount()) {
                btnLogOut.setText(R.string.login);
            } else {
                btnLogOut.setText(R.string.quit);
            }
            // findAndBindClick returns the view, kept here only for rows changed later for local
            // accounts.
            appSettingRow = (RelativeLayout) findAndBindClick(R.id.app_setting);
            findAndBindClick(R.id.feedback);
            findAndBindClick(R.id.logger_set);
            aboutRow = (RelativeLayout) findAndBindClick(R.id.about);
            modifyPswRow = (RelativeLayout) findAndBindClick(R.id.modify_psw);
            countryRow = (RelativeLayout) findAndBindClick(R.id.choise_country);
            findAndBindClick(R.id.btn_log_out);
            findAndBindClick(R.id.clear);
            purchaseRow = (RelativeLayout) findAndBindClick(R.id.purchase);
            View manualRow = findAndBindClick(R.id.manual);
            // The manual row is shown only when AppFeatures.supportCloudUpdown() is true.
            if (!AppFeatures.supportCloudUpdown()) {
                manualRow.setVisibility(View.GONE);
            }
            // Local accounts lose purchase, app settings and password rows. The password
            // separators are hidden and the manual separator's top margin is zeroed to close the
            // gap left behind.
            if (xmSystem.xmGetCurAccount().isLocal()) {
                purchaseRow.setEnabled(false);
                purchaseRow.setVisibility(View.GONE);

                FrameLayout fmSepPswTop = (FrameLayout) findViewByIdFromActivity(R.id.fm_sep_psw_top);
                FrameLayout fmSepPswBottom = (FrameLayout) findViewByIdFromActivity(R.id.fm_sep_psw_bottom);
                fmSepPswTop.setVisibility(View.GONE);
                fmSepPswBottom.setVisibility(View.GONE);

                FrameLayout fmSepManualTop = (FrameLayout) findViewByIdFromActivity(R.id.sep_manual_top);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fmSepManualTop.getLayoutParams();
                params.topMargin = 0;
                fmSepManualTop.setLayoutParams(params);

                appSettingRow.setVisibility(View.GONE);
                modifyPswRow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Holds name, camera id and online flag as copied in onViewCreated, set only through the
     * setters.
     */
    class DeviceItem {
        String name;
        int cameraId;
        boolean online;

        public void setCameraId(int cameraId) {
            this.cameraId = cameraId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }
    }
}
