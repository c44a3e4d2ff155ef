/*
 * Shows the reset instructions for adding a camera and, based on the fromkey extra, sends the user
 * to either the access-point setup screen or the Wi‑Fi setup screen. onCreate closes the screen
 * when no account is signed in. Otherwise it registers a logout listener, which onDestroy
 * unregisters, so that a logout closes this screen. Results from the next screen that end the add
 * flow are reported upward as 101.
 */
package com.pelrelio.activity.addDevice.addbywifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceSetNetworkActivity;
import com.pelrelio.activity.addDevice.AddLanDeviceSetApActivity;
import com.pelrelio.base.BaseActivity;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.utils.StringUtil;

public class AddDeviceWithoutTipActivity extends BaseActivity implements
		View.OnClickListener{
	private Button nextButton;
	private String connectMode;
	/**
	 * Back navigation is posted through handler rather than run inside the listener callback.
	 */
	private XmSysEvent.OnLogoutedListener logoutListener = new XmSysEvent.OnLogoutedListener() {
		@Override
		public void onLogouted(final String id ,final String errCode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});
		}
	};
	private void registerAlarmReceiver() {
		setBarTitle(R.string.add_camera);
		nextButton = (Button) findViewById(R.id.btn_next);
		// A missing or empty mode leaves at once. AP hides the red-light hint and swaps the reset
		// text, while any other value keeps the default layout.
		if (!StringUtil.isNotEmpty(connectMode)) {
			onBackPressed();
		} else {
			if (connectMode.equals("AP")) {
				findViewById(R.id.tv_redlight).setVisibility(View.GONE);
				TextView reset = (TextView) findViewById(R.id.tv_reset);
				reset.setText(getResources().getString(R.string.poke_camera_reset_ap));
				nextButton.setText(getResources().getString(R.string.next));
			}
			nextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// Modes other than AP and WIFI create no intent, so the button then does
					// nothing.
					if (connectMode.equals("AP")) {
						//设备热点
						intent = new Intent(AddDeviceWithoutTipActivity.this, AddLanDeviceSetApActivity.class);
					} else if (connectMode.equals("WIFI")) {
						intent = new Intent(AddDeviceWithoutTipActivity.this, AddDeviceSetNetworkActivity.class);
					}
					if (intent != null) {
						startActivityForResult(intent, 200);
						applyEnterAnim();
					}
				}
			});
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code only and ignores requestCode: 1, 2, 5 and 101 close this
		// screen with 101, and other codes keep it open.
		switch (resultCode) {
		case 1:
		case 2:
		case 5:
		case 101:
			setResult(101);
			onBackPressed();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_back:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_without_tip);
		if(xmSystem.xmGetCurAccount() == null){
			finish();
		} else {
			xmSystem.xmGetSysEventDistributor().registerOnLogoutedListener(logoutListener);
			connectMode = getIntent().getStringExtra("fromkey");
			registerAlarmReceiver();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			xmSystem.xmGetSysEventDistributor().unregisterOnLogoutedListener(logoutListener);
		} catch(Exception e) {
		}
	}
}
