/*
 * Shows the About screen with the app version, a privacy-policy link and an upgrade check that
 * runs on a button press or automatically on launch. The check runs through nested callbacks:
 * xmGetAppVersion decides whether a newer version exists, appLinkQuery supplies download links
 * (with AppFeatures URLs as the fallback on failure), and the stored country preference picks one
 * link into upgradeUrl. The callbacks do not build dialogs themselves; they post messages 0, 1 or
 * 2 to UpdateHandler, which calls back into the activity to show the fixed dialog, the two-link
 * popup or the announcement dialog. appLinkQuery and updateHandler are created in onCreate and
 * must exist before any check starts.
 */
package com.pelrelio.activity.more;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.login.AgreementTextActivity;
import com.pelrelio.base.AppFeatures;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.net.DownloadService;
import com.pelrelio.netconfig.NetConfigApi;
import com.pelrelio.netconfig.NetConfigManager;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

public class ActivityAbout extends BaseActivity {
    /**
     * Receives what 0, 1 and 2 from the upgrade callbacks and turns them into dialog or popup
     * calls.
     */
    private ActivityAbout.UpdateHandler updateHandler;
    /**
     * The two-link popup used when no country preference is stored; it is created in cancelLoading
     * only when an account exists.
     */
    private UpgradeSelectPopup sharePopup;
    private Button checkUpgradeButton;
    private TextView appNameView;
    private InfoDialog upgradeDialog;
    private NetConfigApi appLinkQuery;
    private boolean upgrading = false;
    /**
     * Holds the launch extra Upgrade_FROM_MAIN; the values 1 and 2 trigger an automatic check in
     * onCreate.
     */
    private int upgradeFrom;
    /**
     * The chosen download link, written by the link callbacks and read by openUpgradePage; it
     * starts as an empty string.
     */
    private String upgradeUrl = "";
    private PopupWindow popupWindow;

    /**
     * Sets up the title bar, the click targets and the version label. The upgrade button is hidden
     * for a local account, for a country preference other than CN (an unset preference counts as
     * CN), or when AppFeatures.supportGW() returns false.
     */
    private void cancelLoading() {
        setBarTitle(R.string.about);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id. tv_privacy);

        checkUpgradeButton = (Button) findAndBindClick(R.id.btn_check_upgrade);
        if (xmSystem.xmGetCurAccount() != null) {
            if (xmSystem.xmGetCurAccount().isLocal() ||
                    !getPrefString("keyCountryPolitical", "CN").equals("CN") ||
                    !AppFeatures.supportGW()) {
                checkUpgradeButton.setVisibility(View.GONE);
            }
            // The label is the current_version format filled with "v" followed by the app's
            // version name.
            String version = "v" + AppFlags.getVersionName(this);
            Logger2.debug("Version", "---------nowversion " + version);
            appNameView = (TextView) findViewById(R.id.about_appname);
            appNameView.setText(String.format(getString(R.string.current_version), version));
            sharePopup = new UpgradeSelectPopup(this);
        }
    }

    /**
     * With openDirectly true, the chosen link opens straight away; with false, an announcement is
     * requested first and the check ends in one of the dialogs. The loading indicator shown here
     * is hidden by the error callback, the no-upgrade branch or either link callback.
     */
    private void checkVersion(final boolean openDirectly) {
        showLoadingWithoutCancel();
        xmSystem.xmGetAppVersion(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
                hideLoading();
            }

            @Override
            public void onSuc(Object data) {
                handleAppVersion((XmAppVersion) data);
            }

            public void handleAppVersion(final XmAppVersion appVersion) {
                // Only a version newer than the installed one continues to the link query;
                // otherwise the newest_firmware toast is shown.
                boolean isUpgrade = AppFlags.isNewerThanCurrent(getUiContext(), appVersion.getVersion());
                if (isUpgrade) {
                    XmAccount account = xmSystem.xmGetCurAccount();
                    if (account == null) {
                        finish();
                    } else {
                        final String acStr = account != null ? account.getmUsername() : "";
                        // The country comes from this preferences file with an empty default, so
                        // an unset value means no region is known and both links are offered.
                        final SharedPreferences sharedPreferences = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
                        Logger2.debug("CheckVersion", "queryAppLink before!!!");
                        appLinkQuery.getDownloadLink(new NetConfigApi.DownloadCallback() {
                            @Override
                            public void onFailure() {
                                // When the link query fails, the same decisions are made with
                                // AppFeatures' CN and US download URLs in place of server links.
                                Logger2.debug("CheckVersion", "queryAppLink 1");
                                hideLoading();
                                String country = sharedPreferences.getString("keyCountryPolitical", "");
                                if (TextUtils.isEmpty(country)) {
                                    // With no country stored, both links go to UpdateHandler as
                                    // what 1, which shows the popup.
                                    Message m = updateHandler.obtainMessage();
                                    CountryLinks links = new CountryLinks();
                                    links.cnLink = AppFeatures.getDownloadUrl(getUiContext(), "CN");
                                    links.usLink = AppFeatures.getDownloadUrl(getUiContext(), "US");
                                    m.obj = links;
                                    m.what = 1;
                                    updateHandler.sendMessage(m);
                                } else {
                                    // If the URL for this country is empty, the check ends with
                                    // the newest_firmware toast and no dialog.
                                    upgradeUrl = AppFeatures.getDownloadUrl(getUiContext(), country);
                                    if (!TextUtils.isEmpty(upgradeUrl)) {
                                        if (openDirectly) {
                                            openUpgradePage();
                                        } else {
                                            // For the announcement query, canUpgrade true sends
                                            // what 2 with the server's title and content; false or
                                            // a failed query sends what 0 for the fixed-text
                                            // dialog.
                                            appLinkQuery.getAppLog(new NetConfigApi.AnnouncementCallback() {
                                                @Override
                                                public void onResult(boolean canUpgrade, String title, String content) {
                                                    if (canUpgrade) {
                                                        Message m = updateHandler.obtainMessage(2);
                                                        UpgradeTip tip = new UpgradeTip();
                                                        tip.title = title;
                                                        tip.content = content;
                                                        m.obj = tip;
                                                        updateHandler.sendMessage(m);
                                                    } else {
                                                        updateHandler.sendMessage(updateHandler.obtainMessage(0));
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {
                                                    updateHandler.sendMessage(updateHandler.obtainMessage(0));
                                                }
                                            });
                                        }
                                    } else {
                                        ToastUtils.showShort(ActivityAbout.this, getResources().getString(R.string.newest_firmware));
                                    }
                                }
                            }

                            @Override
                            public void onLink(String cnLink, String usLink) {
                                Logger2.debug("CheckVersion", "queryAppLink 2");
                                hideLoading();
                                String country = sharedPreferences.getString("keyCountryPolitical", "");
                                if (TextUtils.isEmpty(country)) {
                                    Message m = updateHandler.obtainMessage();
                                    CountryLinks links = new CountryLinks();
                                    links.cnLink = cnLink;
                                    links.usLink = usLink;
                                    m.obj = links;
                                    m.what = 1;
                                    updateHandler.sendMessage(m);
                                } else {
                                    // Only CN maps to cnLink; any other stored country, such as US
                                    // or DE, uses usLink.
                                    if (country.equals("CN")) {
                                        upgradeUrl = cnLink;
                                    } else {
                                        upgradeUrl = usLink;
                                    }
                                    if (!TextUtils.isEmpty(upgradeUrl)) {
                                        if (openDirectly) {
                                            openUpgradePage();
                                        } else {
                                            appLinkQuery.getAppLog(new NetConfigApi.AnnouncementCallback() {
                                                @Override
                                                public void onResult(boolean canUpgrade, String title, String content) {
                                                    if (canUpgrade) {
                                                        Message m = updateHandler.obtainMessage(2);
                                                        UpgradeTip tip = new UpgradeTip();
                                                        tip.title = title;
                                                        tip.content = content;
                                                        m.obj = tip;
                                                        updateHandler.sendMessage(m);
                                                    } else {
                                                        updateHandler.sendMessage(updateHandler.obtainMessage(0));
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {
                                                    updateHandler.sendMessage(updateHandler.obtainMessage(0));
                                                }
                                            });
                                        }
                                    } else {
                                        ToastUtils.showShort(ActivityAbout.this, getResources().getString(R.string.newest_firmware));
                                    }
                                }
                            }
                        });
                    }
                } else {
                    hideLoading();
                    ToastUtils.showShort(ActivityAbout.this, getResources().getString(R.string.newest_firmware));
                }
            }
        });
    }


    /**
     * Called from UpdateHandler with cnLink as the first argument and usLink as the second; the
     * popup is anchored at the bottom centre of the root view.
     */
    private void showUpgradePopup(String googleUrl, String yingyongbaoUrl) {
        sharePopup.setUrls(googleUrl, yingyongbaoUrl);
        sharePopup.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Opens upgradeUrl with an ACTION_VIEW intent only when some activity can handle it, and
     * returns whether one was started.
     */
    private boolean openUpgradePage() {
        Uri uri = Uri.parse(upgradeUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (AppFlags.canResolveIntent(getUiContext(), intent)) {
            startActivity(intent);
            applyEnterAnim();
            return true;
        }
        return false;
    }

    /**
     * The fixed-text dialog for what 0: confirming tries to open upgradeUrl, and cancelling drops
     * the dialog reference.
     */
    private void showUpgradeDialog() {
        upgradeDialog = new InfoDialog(this);
        upgradeDialog.setContentText(R.string.upgrade_tip)
                .setOkButton(getResources().getString(R.string.goto_upgrade), new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (!openUpgradePage()) {
                        }
                    }
                })
                .setCancelButton(getResources().getString(R.string.cancel), new InfoDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        upgradeDialog = null;
                    }
                });
        upgradeDialog.show();
    }

    /**
     * Works like showUpgradeDialog but shows the announcement's title and content, for what 2.
     */
    private void showCustomUpgradeDialog(String title, String content) {
        upgradeDialog = new InfoDialog(this);
        upgradeDialog.setTitleText(title)
                .setContentText(content)
                .setOkButton(getResources().getString(R.string.goto_upgrade), new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (!openUpgradePage()) {
                        }
                    }
                })
                .setCancelButton(getResources().getString(R.string.cancel), new InfoDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        upgradeDialog = null;
                    }
                });
        upgradeDialog.show();
    }


    /**
     * Starts DownloadService with a flag extra of "stop".
     */
    void registerAlarmReceiver() {
        Intent intent1 = new Intent(this, DownloadService.class);
        intent1.putExtra("flag", "stop");
        startService(intent1);
    }


    @Override
    protected void onViewClick(int id) {
        switch (id) {
            // A button press checks with openDirectly false, so an announcement or dialog comes
            // before any page opens.
            case R.id.btn_check_upgrade:
                checkVersion(false);
                break;
            // 查看隐私政策
            case R.id.tv_privacy:
                Intent i = new Intent(this, AgreementTextActivity.class);
                i.putExtra("from_key", "from_privacy");
                startActivity(i);
                applyEnterAnim();
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            // Sends the stop command to the download service before dismissing popupWindow.
            case R.id.cancel:
                registerAlarmReceiver();
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account, the screen closes before any view or query object is created; the
        // return keeps the rest of onCreate from running.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        String country = xmSystem.xmGetUserLoginCountry();
        // Link queries use the login country, or CN when that is empty.
        appLinkQuery = NetConfigManager.getInstance(this, TextUtils.isEmpty(country) ? "CN" : country);
        setContentView(R.layout.activity_about);
        // The handler and views must exist before checkVersion below, because its callbacks post
        // to updateHandler and the popup path uses sharePopup.
        updateHandler = new ActivityAbout.UpdateHandler(this);
        cancelLoading();
        upgradeFrom = getIntent().getIntExtra("Upgrade_FROM_MAIN", 0);
        // Values 1 and 2 both open the upgrade page directly once a link is found; 0 (the default)
        // and any other value leave the screen idle.
        switch (upgradeFrom) {

            case 1:
            case 2:
                checkVersion(true);
                break;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * handleMessage receives the activity as ds together with the message; what values other than
     * 0, 1 and 2 are ignored.
     */
    private static class UpdateHandler extends WeakHandler<ActivityAbout> {

        UpdateHandler(ActivityAbout outClass) {
            super(outClass);
        }

        @Override
        public void handleMessage(ActivityAbout ds, Message msg) {
            switch (msg.what) {

                case 0:
                    ds.showUpgradeDialog();
                    break;
                case 1:
                    ActivityAbout.CountryLinks links = (ActivityAbout.CountryLinks) msg.obj;
                    ds.showUpgradePopup(links.cnLink, links.usLink);
                    break;
                case 2:
                    ActivityAbout.UpgradeTip tip = (ActivityAbout.UpgradeTip) msg.obj;
                    ds.showCustomUpgradeDialog(tip.title, tip.content);
                    break;

            }

        }
    }

    /**
     * The payload for what 1: both download links for the popup.
     */
    public class CountryLinks {
        String cnLink;
        String usLink;
    }

    /**
     * The payload for what 2: the announcement title and content passed to
     * showCustomUpgradeDialog.
     */
    public class UpgradeTip {
        String title;
        String content;
    }
}
