/*
 * Reset-instructions screen. Next opens AddDeviceChoiceWayActivity and finishes this one, so going
 * back from there skips it. The bar's back button acts like the system back.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

public class ResetDeviceActivity extends BaseActivity {

	private void registerAlarmReceiver() {
		setBarTitle(R.string.reset_camera);
		findAndBindClick(R.id.btn_bar_back);
		findAndBindClick(R.id.btn_next);
	}

	@Override
	protected void onViewClick(int viewId) {
		switch (viewId) {
		case R.id.btn_next:
			startActivity(new Intent(ResetDeviceActivity.this,
					AddDeviceChoiceWayActivity.class));
			finish();
			applyEnterAnim();
			break;
		case R.id.btn_bar_back:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_device);
		registerAlarmReceiver();
	}
}
