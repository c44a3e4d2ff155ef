/*
 * Searches the local network for cameras, lists each new one with a badge when the device monitor
 * already holds it as added, and lets the user pick one to connect. onCreate registers the LAN
 * listener and starts a search; replies are deduplicated into the devices list, which the adapter
 * shares, and either the countdown or a failed start ends the search through message 5 and
 * cancelLoading. Losing wifi raises a dialog through message 1 whose only button exits. Result
 * codes 101 to 103 coming back are passed on to this screen's caller, and leaving through
 * exitActivity reports 50.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.WifiStateBroadcastReciever;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.widget.addprog.PwScanView;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.timer.DelayedTask;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceByWiredTipActivity extends BaseActivity {

    private ImageButton backButton;
    private Button researchButton;
    private TextView cannotSearchText;
    private TextView searchFailText;
    private TextView listTitleText;
    private ListView deviceList;

    private PwScanView scanView;
    private Context context = this;
    /**
     * 以AP配置的方式添加,此时不过滤IP为192.168.0.1的设备.
     */
    private boolean addByAp;
    /**
     * Read from the add_by_ap extra in onCreate; false when the extra is absent.
     */
    private WifiStateBroadcastReciever wifiReceiver;
    private List<SearchedDevice> devices;
    private DeviceListAdapter adapter;
    /**
     * True from startSearch until cancelLoading; the back button, item clicks, the help link and
     * the countdown check it to decide whether a running search must be ended first.
     */
    private boolean searching = false;
    private ButtonClickListener clickListener = new ButtonClickListener();
    Handler tipHandler = new TipHandler(this);
    private InfoDialog wifiChangedDialog;
    private InfoDialog addedDialog;
    private InfoDialog backDialog;

    SearchCountdown searchCountdown = new SearchCountdown(false);

    /**
     * Maps message codes to actions on the activity passed as ref: 1 shows the wifi dialog, 5 ends
     * the search, 6 redraws the list.
     */
    private static class TipHandler extends WeakHandler<AddDeviceByWiredTipActivity> {
        public TipHandler(AddDeviceByWiredTipActivity ref) {
            super(ref);
        }

        @Override
        public void handleMessage(AddDeviceByWiredTipActivity ref, Message msg) {
            switch (msg.what) {
                case 1:// wifi状态改变
                    // The scan animation stops before the dialog appears, and that dialog's only
                    // button leaves the screen.
                    ref.scanView.stopScan();
                    ref.wifiChangedDialog.show();
                    break;
                case 5:
                    ref.cancelLoading();
                    break;
                case 6:
                    ref.adapter.notifyDataSetChanged();
                    break;
            }
        }

    }

    private DeviceMonitor devMonitor;
    private IXmExtraBinderManager binderManager;

    IXmOnLanSearchDevListener lanSearchListener = new IXmOnLanSearchDevListener() {
        @Override
        public void onSearchedLanDev(final XmDevice xmDevice) {
            // Replies arrive on the search thread; the list behind the adapter changes on the main thread only.
            tipHandler.post(new Runnable() {
                @Override
                public void run() {
                    listDevice(xmDevice);
                }
            });
        }

        private void listDevice(XmDevice xmDevice) {
            if (!addByAp) {// 非ap方式添加 过滤掉IP为192.168.0.1的设备
                if (xmDevice.getmIpcIp().equals("192.168.0.1")) {
                    return;
                }
            }
            // A reply whose camera id matches a row already listed is dropped, so repeated replies
            // from one camera still give a single row.
            for (SearchedDevice theLocalDevice : devices) {
                if (theLocalDevice.getDevice().getmCameraId() == xmDevice.getmCameraId())
                    return;
            }
            // Without a device monitor no row is added, though the delayed redraw below is still
            // scheduled.
            if (devMonitor != null) {
                SearchedDevice newDevice = new SearchedDevice();
                newDevice.setDevice(xmDevice);
                // The added badge comes from the monitor's record for the same uuid; a uuid the
                // monitor does not know counts as not added.
                if (devMonitor.getDeviceByUuid(xmDevice.getmUuid()) != null && devMonitor.getDeviceByUuid(xmDevice.getmUuid()).isAdded()) {
                    newDevice.setAdded(true);
                } else {
                    newDevice.setAdded(false);
                }
                devices.add(newDevice);
                adapter.notifyDataSetChanged();
            }
            // Message 6 redraws the list once more a second later, on top of the immediate redraw
            // above.
            tipHandler.sendEmptyMessageDelayed(6, 1000);// 延迟1秒刷新列表
        }
    };

    /**
     * 搜索局域网中的设备
     */
    private void startSearch(boolean fromBegin) {
        // Puts the screen in its searching state and starts a fresh search: the list is emptied
        // first so rows from an earlier search never carry over, and the research button stays
        // hidden until cancelLoading shows it again. fromBegin is handed through to decide whether
        // the countdown restarts from zero.
        searching = true;
        if (!scanView.isScanning()) {
            scanView.startScan();
        }
        if (searchFailText.getVisibility() == View.VISIBLE) {
            searchFailText.setVisibility(View.GONE);
        }
        devices.clear();
        handler.post(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        if (deviceList.getVisibility() == View.GONE) {
            deviceList.setVisibility(View.VISIBLE);
        }
        listTitleText.setText(getString(R.string.tv_search_device_in_lan_seaching));
        researchButton.setVisibility(View.GONE);
        beginLanSearch(fromBegin);
    }

    /**
     * 结束搜索
     */
    private void cancelLoading() {
        // The flag and countdown are cleared first so no later tick sends message 5 again; a
        // loading view without cancel covers the screen until the end-search call reports back,
        // whether it succeeds or fails.
        searching = false;
        searchCountdown.cancel();
        showLoadingWithoutCancel();
        binderManager.xmEndSearchDev(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                hideLoading();
            }

            @Override
            public void onSuc() {
                hideLoading();
            }
        });
        // Switches to the finished state; an empty result hides the list and shows the failure
        // text, while any found devices stay listed.
        listTitleText.setText(getString(R.string.tv_search_device_in_lan_success));
        if (devices.size() == 0) {
            if (searchFailText.getVisibility() == View.GONE) {
                searchFailText.setVisibility(View.VISIBLE);
            }
            if (deviceList.getVisibility() == View.VISIBLE) {
                deviceList.setVisibility(View.GONE);
            }
        }
        researchButton.setVisibility(View.VISIBLE);
        if (scanView.isScanning()) {
            scanView.stopScan();
        }
    }

    /**
     * 开始局域网搜索
     */
    private void beginLanSearch(boolean fromBegin) {
        // Without a binder manager the search is never started and no countdown runs.
        if (binderManager == null) {
            return;
        }
        showLoadingWithoutCancel();
        binderManager.xmBeginSearchDevInLan(context, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                hideLoading();
                // A failed start goes through message 5, so cancelLoading runs on the handler and
                // the screen shows its finished state.
                tipHandler.sendEmptyMessage(5);
            }

            @Override
            public void onSuc() {
                hideLoading();
                // The countdown begins only once the search has started; fromBegin decides whether
                // its tick count goes back to zero.
                startCountdown(fromBegin);
            }
        });
    }

    /**
     * Looks up and wires every view, creates the devices list and the adapter that shares it, and
     * registers the wifi receiver; it must run before startSearch, which uses all of these.
     */
    private void registerAlarmReceiver() {
        ((TextView) findViewById(R.id.tv_bar_title)).setText(R.string.search_device_in_lan);
        scanView = (PwScanView) findViewById(R.id.saomiao);
        researchButton = (Button) findViewById(R.id.research);
        researchButton.setOnClickListener(clickListener);
        backButton = (ImageButton) findViewById(R.id.btn_bar_back);
        backButton.setOnClickListener(clickListener);
        cannotSearchText = (TextView) findViewById(R.id.add_device_ensure_can_not_search_device);
        // The help link is drawn underlined; clicking it ends any running search and opens the
        // cannot-search screen.
        cannotSearchText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        cannotSearchText.setOnClickListener(clickListener);
        searchFailText = (TextView) findViewById(R.id.tv_search_fail);
        listTitleText = (TextView) findViewById(R.id.tv_listview_title);
        deviceList = (ListView) findViewById(R.id.list_devices);
        devices = new ArrayList<AddDeviceByWiredTipActivity.SearchedDevice>();
        adapter = new DeviceListAdapter(this, devices);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new DeviceItemClickListener());
        wifiReceiver = new WifiStateBroadcastReciever(this);
        wifiReceiver.setOnWifiStateListener(new WifiStateWatcher());
        wifiReceiver.register();

        wifiChangedDialog = new InfoDialog(this);
        // The dialog cannot be cancelled and has no cancel button, so its OK button, which exits,
        // is the only way out.
        wifiChangedDialog.setCancelable(false);
        wifiChangedDialog.hideCancelButton();
        wifiChangedDialog.setContentText(R.string.add_device_wifi_changed);
        wifiChangedDialog.setOkButton(null, new InfoDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                exitActivity();
            }
        });
    }

    private void showAddedDialog() {
        // Built on first use and reused; showing it also ends the search.
        if (addedDialog == null) {
            addedDialog = new InfoDialog(this);
            addedDialog.setContentText(R.string.ap_add_dev_added);
            addedDialog.setCanceledOnTouchOutside(false);
            addedDialog.hideCancelButton();
        }
        cancelLoading();
        addedDialog.show();
    }

    /**
     * 显示退出对话框
     */
    private void showBackDialog() {
        // Built on first use and reused. Quit exits; continue restarts with fromBegin false, so
        // the countdown keeps its earlier tick count: a search stopped after 10 ticks has count
        // 10, and the resumed one stops on its 7th tick once count reaches 16.
        if (backDialog == null) {
            backDialog = new InfoDialog(this);
            backDialog.setContentText(R.string.add_device_config_back);
            backDialog.setCanceledOnTouchOutside(false);
            backDialog.setOkButton(R.string.add_device_quit, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    exitActivity();
                }
            });
            backDialog.setCancelButton(R.string.add_device_continue, new InfoDialog.CancelListener() {
                @Override
                public void onCancel() {
                    startSearch(false);// 继续搜索
                }
            });
        }
        // The search is ended before the dialog shows, so it is not running while the user
        // decides.
        cancelLoading();
        backDialog.show();
    }

    /**
     * Stops the scan, ends the search, detaches the LAN listener, cancels the countdown and
     * unregisters the wifi receiver, then reports result 50 and goes back; onDestroy repeats the
     * same steps.
     */
    private void exitActivity() {
        if (scanView != null) {
            scanView.stopScan();
        }
        if (binderManager != null) {
            binderManager.xmEndSearchDev(new OnXmSimpleListener() {

                @Override
                public void onErr(XmErrInfo xmErrInfo) {

                }

                @Override
                public void onSuc() {

                }
            });
            binderManager.xmRemoveLanSearchListener(lanSearchListener);
        }
        if (searchCountdown != null)
            searchCountdown.cancel();
        // Any exception from unregistering is ignored, so the result is still set and the screen
        // still closes.
        try {
            wifiReceiver.unregister();
        } catch (Exception e) {

        }
        setResult(50);
        onBackPressed();
    }

    /**
     * Restarts the countdown with a limit of 15; the tick count goes back to zero only when
     * oneTime is true.
     */
    private void startCountdown(boolean oneTime) {
        if (searchCountdown != null) {
            searchCountdown.cancel();
            searchCountdown.setLimit(15);
            if (oneTime) {
                searchCountdown.reset();
            }
            searchCountdown.start(1000, true);
        }
    }

    /**
     * Counts ticks and, once count exceeds limit, asks the handler to end the search. From zero
     * with limit 15, ticks 1 to 16 raise count to 16 and tick 17 sends message 5; later ticks keep
     * sending it while searching stays true, until cancelLoading cancels the task.
     */
    class SearchCountdown extends DelayedTask {

        private int count = 0;
        private int limit;

        public SearchCountdown(boolean c) {
            super(c);
        }

        @Override
        public void onTick() {
            if (count > limit) {
                // stop search
                if (searching) {
                    tipHandler.sendEmptyMessage(5);
                }
            } else {
                count++;
            }
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void reset() {
            count = 0;

        }
    }

    /**
     * Turns wifi being switched off or disconnected into message 1; switching on or connecting is
     * ignored, and no message is sent while the dialog is already showing.
     */
    private class WifiStateWatcher implements WifiStateBroadcastReciever.OnWifiStateListener {

        @Override
        public void onWifiEnableChanged(boolean enabled) {
            if (!enabled && !wifiChangedDialog.isShowing()) {
                Message message = tipHandler.obtainMessage();
                message.what = 1;
                tipHandler.sendMessage(message);
            }
        }

        @Override
        public void onWifiConnectivityChanged(boolean connected) {
            if (!connected && !wifiChangedDialog.isShowing()) {
                Message message = tipHandler.obtainMessage();
                message.what = 1;
                tipHandler.sendMessage(message);
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_by_wired_tip);
        // Without a current account the screen finishes before any search state is built.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
        } else {
            addByAp = getIntent().getBooleanExtra("add_by_ap", false);
            devMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
            binderManager = xmSystem.xmGetExtraBinderManager();
            // Views, the list and the adapter must exist before the scan view is initialised, the
            // LAN listener is added and the first search starts with a reset countdown.
            registerAlarmReceiver();
            scanView.init();
            binderManager.xmAddLanSearchListener(lanSearchListener);
            startSearch(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; results 101, 102 and 103 are passed to this screen's
        // caller before it closes, and any other code leaves the screen open.
        switch (resultCode) {
            case 101:
                setResult(101);
                finish();
                applyExitAnim();
                break;
            case 102:
                setResult(102);
                finish();
                applyExitAnim();
                break;
            case 103:
                setResult(103);
                finish();
                applyExitAnim();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the teardown of exitActivity so a screen closed any other way still ends the
        // search, drops the listener, stops the countdown and unregisters the receiver; the null
        // checks and the try block let it run on a screen that finished in onCreate before these
        // were set up.
        if (scanView != null) {
            scanView.stopScan();
        }
        if (binderManager != null) {
            binderManager.xmEndSearchDev(new OnXmSimpleListener() {

                @Override
                public void onErr(XmErrInfo xmErrInfo) {

                }

                @Override
                public void onSuc() {

                }
            });
            binderManager.xmRemoveLanSearchListener(lanSearchListener);
        }
        if (searchCountdown != null)
            searchCountdown.cancel();
        try {
            wifiReceiver.unregister();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * One row of the list: the searched device plus whether the monitor holds it as added; the
     * adapter and the click listener read added directly.
     */
    class SearchedDevice {
        private XmDevice device;
        private boolean added;

        public XmDevice getDevice() {
            return device;
        }

        public void setDevice(XmDevice xmDevice) {
            this.device = xmDevice;

        }

        public void setAdded(boolean added) {
            this.added = added;
        }

    }

    /**
     * Renders the same list object the activity fills, so adding to or clearing devices shows on
     * the next notifyDataSetChanged; rows are read straight from that list, not through getItem.
     */
    class DeviceListAdapter extends BaseAdapter {
        private Context context;
        private List<SearchedDevice> items = new ArrayList<SearchedDevice>();

        public DeviceListAdapter(Context context, List<SearchedDevice> devices) {
            this.context = context;
            this.items = devices;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and then reused through the ViewHolder stored as the view's
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_device_search_in_lan, null);
                holder.macText = (TextView) convertView.findViewById(R.id.tv_mac);
                holder.addedLayout = (RelativeLayout) convertView.findViewById(R.id.rv_added);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row text is the device uuid, and the added badge is visible only for devices the
            // monitor holds as added.
            holder.macText.setText(items.get(position).getDevice().getmUuid());
            if (items.get(position).added) {
                holder.addedLayout.setVisibility(View.VISIBLE);
            } else {
                holder.addedLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView macText;
            RelativeLayout addedLayout;
        }
    }

    class DeviceItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A running search is ended first, so it does not continue behind the added dialog or
            // the connect screen.
            if (searching) {
                cancelLoading();
            }
            if (devices.get(position).added) {
                // 当前已经添加该设备
                showAddedDialog();
                return;
            }
            // A device not yet added goes to the connect screen as a serializable extra under key
            // device; result codes 101 to 103 from it come back through onActivityResult.
            Intent intent = new Intent(AddDeviceByWiredTipActivity.this, AddDeviceByWiredConnectActivity.class);
            XmDevice device = devices.get(position).getDevice();
            Bundle bundle = new Bundle();
            bundle.putSerializable("device", device);
            intent.putExtras(bundle);
            final int requestCode = 100;
            startActivityForResult(intent, requestCode);
            applyEnterAnim();

        }
    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.research:
                    // Research always restarts the countdown from zero.
                    startSearch(true);
                    break;
                case R.id.btn_bar_back:
                    // During a search, back asks first through the back dialog; otherwise it exits
                    // at once with result 50.
                    if (searching) {
                        showBackDialog();
                    } else {
                        exitActivity();
                    }
                    break;
                case R.id.add_device_ensure_can_not_search_device:
                    if (searching) {
                        cancelLoading();
                    }
                    Intent toCanntSearch = new Intent(context, AddDeviceByWiredCannotSearchActivity.class);
                    startActivity(toCanntSearch);
                    applyEnterAnim();
                    break;
            }
        }
    }


}
