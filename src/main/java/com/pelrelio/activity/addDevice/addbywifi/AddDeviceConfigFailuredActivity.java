/*
 * Screen shown when camera configuration fails, offering a retry, a link to the wireless-mode
 * manual page and an exit. onCreate closes it at once when there is no current account. Otherwise
 * registerAlarmReceiver inflates the layout and wires the retry button and the underlined "more"
 * link to onClick.
 */
package com.pelrelio.activity.addDevice.addbywifi;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceSetNetworkActivity;
import com.pelrelio.activity.more.ActivityManual;
import com.pelrelio.base.BaseActivity;

public class AddDeviceConfigFailuredActivity extends BaseActivity implements View.OnClickListener {

    private void registerAlarmReceiver() {
        setContentView(R.layout.activity_add_device_config_failured);
        setBarTitle(R.string.configure_camera);

        ((Button)findViewById(R.id.add_device_config_err_tryagain)).setOnClickListener(this);

        TextView moreTxt = (TextView) findAndBindClick(R.id.tv_more);
        moreTxt.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG );
        moreTxt.setTextColor(getResources().getColor(
        		R.color.color_btn_ios));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        registerAlarmReceiver();
    }

    /**
     * Every case except tv_more falls through to the finish and exit animation after the switch.
     * The manual link returns early, so this screen stays beneath the manual.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_device_config_err_tryagain:
                startActivity(new Intent(AddDeviceConfigFailuredActivity.this, AddDeviceSetNetworkActivity.class));
                finish();
                break;
            case R.id.btn_bar_back:
                finish();
                applyExitAnim();
            	break;
            case R.id.tv_more:
            	Intent intent = new Intent(this, ActivityManual.class);
            	intent.putExtra("index", "Wireless_mode");
            	startActivity(intent);
            	applyEnterAnim();
            	return;
            default:
            	break;
        }
        finish();
        applyExitAnim();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any back key-up closes the screen with result 1. Returning true for every key means
            // no key-up reaches the default handling.
            setResult(1);
            finish();
            applyExitAnim();
        }
        return true;
    }
}
