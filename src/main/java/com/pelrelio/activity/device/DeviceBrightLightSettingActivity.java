/*
 * Lets the user pick a camera LED control mode (0 manual, 1 auto, 2 infrared, 3 timer) and, for
 * the last two, an infrared hold time in seconds or a daily begin and end time. On creation the
 * current setting is read from the device with xmGetLmParam when FirmwareVersionChecker accepts
 * level 3, otherwise with xmGetBrightness, and the reply is turned into handler message 0, which
 * shows the matching rows, icon and panel. Row clicks change the shared mode field and icons, and
 * the begin and end buttons open one shared time popup whose confirm listener is swapped per
 * button. The done button fills a values array, saves infrared and timer values to shared
 * preferences per camera id, writes them into ledBright and sends them to the device. A successful
 * send posts message 1, which returns the mode to the caller and closes the screen.
 */
package com.pelrelio.activity.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.lang.ref.WeakReference;

/**
 * Implements NumberPicker.Formatter so both time pickers show two-digit numbers, and ErrorCallback
 * so it can be registered for device errors.
 */
public class DeviceBrightLightSettingActivity extends BaseActivity implements Formatter, ErrorCallback {
	private AutoFitTextView titleNextButton;
	LinearLayout infraredLayout;
	LinearLayout timerLayout;

	/**
	 * Carries UI work from device callbacks and click handlers onto the thread that created it,
	 * and holds the activity only weakly so queued messages do not keep a finished screen alive.
	 */
	private static class BrightLightHandler extends Handler {
		WeakReference<DeviceBrightLightSettingActivity> activityRef;

		BrightLightHandler(DeviceBrightLightSettingActivity activity) {
			this.activityRef = new WeakReference<DeviceBrightLightSettingActivity>(activity);
		}

		/**
		 * Drops any message whose activity has been collected, which is what lets handleMessage
		 * call activityRef.get() without null checks.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			if (activityRef.get() != null) {
				super.dispatchMessage(msg);
			}
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// msg.obj is the mode reported by the device, or 0 after a read error; values outside
			// 0 to 3 leave every mode icon as it was.
			case 0:
				activityRef.get().updateTimerVisibility();
				activityRef.get().restoreViewState();
				if ((Integer) msg.obj == 0) {
					activityRef.get().manualIcon.setVisibility(View.VISIBLE);
				} else if ((Integer) msg.obj == 1) {
					activityRef.get().autoIcon.setVisibility(View.VISIBLE);
				} else if ((Integer) msg.obj == 2) {
					activityRef.get().infraredIcon.setVisibility(View.VISIBLE);
					activityRef.get().infraredSettingLayout.setVisibility(View.VISIBLE);
				} else if ((Integer) msg.obj == 3) {
					activityRef.get().timerIcon.setVisibility(View.VISIBLE);
					activityRef.get().timerSettingLayout.setVisibility(View.VISIBLE);
				}
				break;
			// msg.obj is the mode to report back; the caller reads it from the DATA_RESULT_MODE
			// extra of a RESULT_CANCELED result.
			case 1:
				Intent intent = new Intent(activityRef.get(), com.pelrelio.activity.device.DeviceSettingActivity.class);
				intent.putExtra("DATA_RESULT_MODE", ((Integer) msg.obj).intValue());
				activityRef.get().setResult(RESULT_CANCELED, intent);
				activityRef.get().finish();
				activityRef.get().applyExitAnim();
				break;
			// Maps a step count to seconds and seek bar position, for example arg1 3 gives text 90
			// and progress 14, and the seek bar listener turns 14 back into (14 / 5 + 1) * 30 =
			// 90.
			case 2:
				activityRef.get().infraredTimeButton.setText(msg.arg1 * 30 + "");
				activityRef.get().brightnessSeekBar.setProgress(msg.arg1 * 5 - 1);
				break;
			// arg1 is the hour and arg2 the minute, each padded by format, so 7 and 5 show as
			// 07:05; case 4 does the same for the end button.
			case 3:
				activityRef.get().beginButton.setText(
						activityRef.get().format(msg.arg1) + ":" + activityRef.get().format(msg.arg2));
				break;

			case 4:
				activityRef.get().endButton.setText(activityRef.get().format(msg.arg1) + ":" + activityRef.get().format(msg.arg2));
				break;
			default:
				break;
			}
		};
	}

	/**
	 * Expects "HH:MM" text as written by formatSeconds or messages 3 and 4, for example "07:30"
	 * gives 7 * 3600 + 30 * 60 = 27000 seconds.
	 */
	private int timeStringToSeconds(String str) {
		String[] time = str.split(":");
		int hour = Integer.valueOf(time[0]);
		int minute = Integer.valueOf(time[1]);
		int ret = hour * 3600 + minute * 60;
		return ret;
	}

	SharedPreferences prefs;
	/**
	 * -1 means no mode is known yet; it becomes the device's mode once the read succeeds, or a
	 * user choice after a row tap.
	 */
	private int mode = -1;
	private Button infraredTimeButton;
	private Button beginButton;
	private Button endButton;
	private SeekBar brightnessSeekBar;
	private ImageView autoIcon;
	private ImageView manualIcon;
	private ImageView infraredIcon;
	private ImageView timerIcon;
	private LinearLayout infraredSettingLayout;
	private LinearLayout timerSettingLayout;
	private XmLedBright ledBright;
	private BrightLightHandler brightLightHandler;
	/**
	 * Built on each done press with six slots: 0 brightness, 1 infrared seconds, 2 and 3 begin and
	 * end seconds since midnight; slots 4 and 5 stay zero.
	 */
	private int[] values;
	private String version;
	/**
	 * Brightness last read from the device, used as values[0] for auto, infrared and timer modes.
	 */
	private int brightness;
	private int cameraId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_bright_light_setting);
		// Without an account, the screen closes before brightLightHandler and prefs are set, so none of the
		// device calls below run.
		if (xmSystem.xmGetCurAccount() == null) {
			finish();
		} else {
			// Holds the manual brightness and the per-camera infrared and timer values written by
			// the done button and read back by restoreViewState.
			prefs = getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
			cameraId = getIntent().getIntExtra("device_camera_id", 0);
			version = getIntent().getStringExtra("version");
			// The handler is created on the main thread here, so every message and posted Runnable
			// runs there.
			brightLightHandler = new BrightLightHandler(this);
			registerErrorCallback(this);
			registerAlarmReceiver();
		}
	}

	/**
	 * Despite its name it only binds views and listeners, then starts the device read and builds
	 * the time popup, so the views must exist before any handler message arrives.
	 */
	private void registerAlarmReceiver() {
		setBarTitle(R.string.led_control_mode);
		titleNextButton = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
		titleNextButton.setText(getResources().getString(R.string.done));
		titleNextButton.setVisibility(View.VISIBLE);
		titleNextButton.setOnClickListener(this);

		infraredLayout = (LinearLayout) findViewById(R.id.lay_infrared);
		timerLayout = (LinearLayout) findViewById(R.id.lay_timer);

		findAndBindClick(R.id.lay_auto);
		findAndBindClick(R.id.lay_manul);
		findAndBindClick(R.id.lay_infrared);
		findAndBindClick(R.id.lay_timer);
		findAndBindClick(R.id.btn_bar_back);
		findAndBindClick(R.id.btn_begin);
		findAndBindClick(R.id.btn_end);

		autoIcon = (ImageView) findViewById(R.id.iv_auto);
		manualIcon = (ImageView) findViewById(R.id.iv_amnul);
		infraredIcon = (ImageView) findViewById(R.id.iv_infrared);
		timerIcon = (ImageView) findViewById(R.id.iv_timer);

		infraredSettingLayout = (LinearLayout) findViewById(R.id.set_infrared);
		timerSettingLayout = (LinearLayout) findViewById(R.id.set_timer);

		infraredTimeButton = (Button) findViewById(R.id.btn_set_infrared);
		// The default 90 agrees with progress 10 set below, since (10 / 5 + 1) * 30 = 90.
		infraredTimeButton.setText(90 + "");
		beginButton = (Button) findViewById(R.id.btn_begin);
		endButton = (Button) findViewById(R.id.btn_end);
		brightnessSeekBar = (SeekBar) findViewById(R.id.seekbar);
		brightnessSeekBar.setProgress(10);
		brightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each block of five progress steps adds 30 seconds: progress 0 to 4 gives 30, 5
				// to 9 gives 60, 10 to 14 gives 90.
				int time = (progress / 5 + 1) * 30;
				infraredTimeButton.setText(time + "");
			}
		});
		cancelLoading();
		initTimerPopup();
	}

	// 设置红外及定时值
	private void applyLedConfig(int mode, int[] values) {
		Logger2.log("AAAAA", "setData :mode=" + mode + ",values[0]=" + values[0]);
		// With no device model yet nothing is stored, and the done handler then checks ledBright
		// again.
		if (ledBright != null) {
			ledBright.setMode(mode);
			ledBright.setValues(values);
		}
	}

	/**
	 * Centers the popup over the window and dims the activity to 0.7 alpha; the time popup's
	 * dismiss listener sets it back to 1.
	 */
	private void showPopup(PopupWindow popupWindow) {
		popupWindow.showAtLocation(titleNextButton, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
		getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
	}

	private void cancelLoading() {
		// Level 3 firmware uses the combined LM parameter read, which carries a values array;
		// older firmware gets only a mode and a single brightness value.
		if (FirmwareVersionChecker.isFirmwareSupported(3, version)) {
			com.nordaren.core.sysInterface.IXmInfoManager iXmInfoManager = xmSystem
					.xmGetInfoManager(cameraId);
			iXmInfoManager.xmGetLmParam(new OnXmListener<XmLedBright>() {

				@Override
				public void onSuc(XmLedBright result) {
					ledBright = result;
					mode = result.getMode();
					// A missing values array falls back to brightness 50.
					if (result.getValues() == null) {
						brightness = 50;
					} else {
						brightness = result.getValues()[0];
					}
					Logger2.log("AAAAA", "====value====:" + brightness);
					Message msg = brightLightHandler.obtainMessage(0);
					msg.obj = result.getMode();
					brightLightHandler.sendMessage(msg);
				}

				@Override
				public void onErr(XmErrInfo error) {
					// On a failed read the screen still shows manual mode, but ledBright stays
					// null, so restoreViewState fills nothing and done later refuses to send.
					handleError(error.errId, error.errCode);
					Message msg = brightLightHandler.obtainMessage(0);
					msg.obj = 0;
					brightLightHandler.sendMessage(msg);
				};

			});
		} else {
			com.nordaren.core.sysInterface.IXmInfoManager iXmInfoManager = xmSystem
					.xmGetInfoManager(cameraId);
			iXmInfoManager.xmGetBrightness(new OnXmListener<XmLedBright>() {

				@Override
				public void onSuc(XmLedBright result) {
					ledBright = result;
					mode = result.getMode();
					brightness = result.getValue();
					Message msg = brightLightHandler.obtainMessage(0);
					msg.obj = result.getMode();
					brightLightHandler.sendMessage(msg);
				}

				@Override
				public void onErr(XmErrInfo error) {
					handleError(error.errId, error.errCode);
					Message msg = brightLightHandler.obtainMessage(0);
					msg.obj = 0;
					brightLightHandler.sendMessage(msg);
				}
			});
		}
	}

	private PopupWindow timePopup;
	private PopupWindow infraredPopup;
	private NumberPicker startPicker;
	private NumberPicker endPicker;
	Button sureButton;
	Button cancelButton;
	private TextView popupTitle;
	private TextView popupToLabel;
	private View popupView;

	/**
	 * Builds the one time popup shared by the begin and end buttons; the clicked button decides
	 * its title and confirm listener each time it opens.
	 */
	private void initTimerPopup() {
		popupView = LayoutInflater.from(this).inflate(R.layout.timerpicker_popupwindoe, null);
		timePopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		startPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_start);
		endPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_end);
		sureButton = (Button) popupView.findViewById(R.id.time_set_sure);
		cancelButton = (Button) popupView.findViewById(R.id.time_set_cancel);
		popupTitle = (TextView) popupView.findViewById(R.id.tv_title);
		popupToLabel = (TextView) popupView.findViewById(R.id.tv_to);
		popupToLabel.setText(":");
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (timePopup.isShowing()) {
					timePopup.dismiss();
				}
			}
		});
		// startPicker holds the hour (0 to 23) and endPicker the minute (0 to 59) for both the
		// begin and the end time.
		startPicker.setMaxValue(23);
		startPicker.setMinValue(0);
		endPicker.setMaxValue(59);
		endPicker.setMinValue(0);
		startPicker.setFormatter(this);
		endPicker.setFormatter(this);
		timePopup.setFocusable(true);
		timePopup.setOutsideTouchable(false);
		timePopup.update();
		// Puts back full window opacity after the dimming applied by showPopup.
		timePopup.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}

		});
	}

	/**
	 * Hides every mode icon and both detail panels so a row tap can show exactly one.
	 */
	private void hideAllModeIcons() {
		autoIcon.setVisibility(View.INVISIBLE);
		manualIcon.setVisibility(View.INVISIBLE);
		infraredIcon.setVisibility(View.INVISIBLE);
		timerIcon.setVisibility(View.INVISIBLE);
		infraredSettingLayout.setVisibility(View.GONE);
		timerSettingLayout.setVisibility(View.GONE);
	}

	/**
	 * Turns seconds since midnight into "HH:MM", for example 27000 gives hours 7 and minutes 450 %
	 * 60 = 30, so "07:30".
	 */
	private String formatSeconds(int seconds) {
		int hours = seconds / 60 / 60;
		int minutes = seconds / 60 % 60;
		return format(hours) + ":" + format(minutes);
	}

	/**
	 * Timer mode needs level 3 firmware, and infrared mode also needs the camera's PIR feature; on
	 * older firmware both rows are hidden.
	 */
	private void updateTimerVisibility() {
		if (FirmwareVersionChecker.isFirmwareSupported(3, version)) {
			timerLayout.setVisibility(View.VISIBLE);
			if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_PIR, cameraId)) {
				infraredLayout.setVisibility(View.VISIBLE);
			} else {
				infraredLayout.setVisibility(View.GONE);
			}
		} else {
			timerLayout.setVisibility(View.GONE);
			infraredLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * First fills the controls from the saved per-camera values, then lets the device's own values
	 * for its current mode override them.
	 */
	private void restoreViewState() {
		if (ledBright != null) {
			int pirTime = prefs.getInt("LedBrightPirTime_" + cameraId, 90);
			int beginTime = prefs.getInt("LedBrightRecordTimeBegin_" + cameraId, 0);
			int endTime = prefs.getInt("LedBrightRecordTimeEnd_" + cameraId, 0);
			infraredTimeButton.setText("" + pirTime);
			// Inverse of the seek bar mapping, for example 90 seconds gives 3 * 5 - 5 = 10.
			brightnessSeekBar.setProgress(pirTime / 30 * 5 - 5);
			beginButton.setText("" + formatSeconds(beginTime));
			endButton.setText("" + formatSeconds(endTime));
			if (ledBright.getValues() == null) {
				Logger2.log("AAAAA", "mLedBright.getValues()==null");
			} else {
				// Only the fields of the active mode are read from the values array: index 1 for
				// infrared, indexes 2 and 3 for timer.
				if (ledBright.getMode() == 2) {
					Logger2.log("AAAAA", "PirMode value[1]" + ledBright.getValues()[1]);
					infraredTimeButton.setText(ledBright.getValues()[1] + "");
					brightnessSeekBar.setProgress(ledBright.getValues()[1] / 30 * 5 - 5);
				}
				if (ledBright.getMode() == 3) {
					Logger2.log("AAAAA",
							"TimerMode value[2-3]" + ledBright.getValues()[2] + "," + ledBright.getValues()[3]);
					beginButton.setText(formatSeconds(ledBright.getValues()[2]));
					endButton.setText(formatSeconds(ledBright.getValues()[3]));
				}
			}
		}
	}

	private final OnClickListener startTimerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (timePopup.isShowing()) {
				timePopup.dismiss();
			}
			// Reads hour and minute from the pickers after dismissing and sends them as message 3,
			// which writes the begin button text.
			final int beginHour = startPicker.getValue();
			final int beginMinute = endPicker.getValue();
			Message msg = brightLightHandler.obtainMessage();
			msg.what = 3;
			msg.arg1 = beginHour;
			msg.arg2 = beginMinute;
			brightLightHandler.sendMessage(msg);
		}
	};

	private final OnClickListener endTimerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (timePopup.isShowing()) {
				timePopup.dismiss();
			}
			// Same as the begin listener, but message 4 updates the end button.
			final int endHour = startPicker.getValue();
			final int endMinute = endPicker.getValue();
			Message msg = brightLightHandler.obtainMessage();
			msg.what = 4;
			msg.arg1 = endHour;
			msg.arg2 = endMinute;
			brightLightHandler.sendMessage(msg);
		}
	};

	/**
	 * Reached after switching older firmware to auto mode, it raises the device brightness to 50
	 * when it reads lower, and in every outcome posts message 1 with mode 1 to close the screen.
	 */
	private void ensureMinBrightness() {
		final IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
		infoManager.xmGetBrightness(new OnXmListener<XmLedBright>() {

			@Override
			public void onSuc(XmLedBright result) {
				// Only the success of the raise to 50 sends the LED changed broadcast; a
				// brightness already at 50 or above closes without it.
				if (result.getValue() < 50) {
					infoManager.xmSetBrightness(50, new OnXmSimpleListener() {

						@Override
						public void onErr(XmErrInfo error) {
							Message msg = brightLightHandler.obtainMessage(1);
							msg.obj = 1;
							brightLightHandler.sendMessage(msg);
						}

						@Override
						public void onSuc() {
							Message msg = brightLightHandler.obtainMessage(1);
							msg.obj = 1;
							brightLightHandler.sendMessage(msg);
							Intent intent = new Intent();
							intent.setAction("com.pelrelio.camera.ledvalue.changed");
							sendBroadcast(intent);
						}
					});
				} else {
					Message msg = brightLightHandler.obtainMessage(1);
					msg.obj = 1;
					brightLightHandler.sendMessage(msg);
				}
			}

			@Override
			public void onErr(XmErrInfo error) {
				Message msg = brightLightHandler.obtainMessage(1);
				msg.obj = 1;
				brightLightHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Always reports the error as unhandled, so every onErr branch that tests the result shows the
	 * error toast.
	 */
	@Override
	public boolean handleError(int command, int errorCode) {
		return false;
	}

	@Override
	public String format(int value) {
		String tmpStr = String.valueOf(value);
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//自动模式
		case R.id.lay_auto:
			// Only acts when the mode actually changes, so tapping the current row keeps its icon
			// and panel as they are.
			if (this.mode != 1) {
				hideAllModeIcons();
				autoIcon.setVisibility(View.VISIBLE);
				this.mode = 1;
			}
			break;
		//手动模式
		case R.id.lay_manul:
			if (this.mode != 0) {
				hideAllModeIcons();
				manualIcon.setVisibility(View.VISIBLE);
				this.mode = 0;
			}
			break;
		//红外模式
		case R.id.lay_infrared:
			if (this.mode != 2) {
				hideAllModeIcons();
				infraredIcon.setVisibility(View.VISIBLE);
				infraredSettingLayout.setVisibility(View.VISIBLE);
				this.mode = 2;
			}
			break;
		//设置红外时间(秒)
		case R.id.btn_set_infrared:
			// Shown by a posted Runnable, so the popup opens on a later pass of the main thread's
			// message loop.
			brightLightHandler.post(new Runnable() {

				@Override
				public void run() {
					showPopup(infraredPopup);
				}
			});
			break;
		case R.id.lay_timer:
			if (this.mode != 3) {
				hideAllModeIcons();
				timerIcon.setVisibility(View.VISIBLE);
				timerSettingLayout.setVisibility(View.VISIBLE);
				this.mode = 3;
			}
			break;
		//开始时间设置气泡(定时模式)
		case R.id.btn_begin:
			popupTitle.setText(getResources().getString(R.string.set_timer_on));
			sureButton.setOnClickListener(startTimerListener);
			// Seeds the pickers from the button's current "HH:MM" text, so the popup opens on the
			// displayed time.
			String[] beginTimeStr = beginButton.getText().toString().split(":");
			int beginTimeHour = Integer.valueOf(beginTimeStr[0]);
			int beginTimeMin = Integer.valueOf(beginTimeStr[1]);
			startPicker.setValue(beginTimeHour);
			endPicker.setValue(beginTimeMin);
			brightLightHandler.post(new Runnable() {
				@Override
				public void run() {
					showPopup(timePopup);
				}
			});
			break;
		//结束时间设置气泡(定时模式)
		case R.id.btn_end:
			popupTitle.setText(getResources().getString(R.string.set_timer_off));
			sureButton.setOnClickListener(endTimerListener);
			String[] endTimeStr = endButton.getText().toString().split(":");
			int endTimeHour = Integer.valueOf(endTimeStr[0]);
			int endTimeMin = Integer.valueOf(endTimeStr[1]);
			startPicker.setValue(endTimeHour);
			endPicker.setValue(endTimeMin);
			brightLightHandler.post(new Runnable() {

				@Override
				public void run() {
					showPopup(timePopup);
				}
			});

			break;
		case R.id.btn_bar_back:
			onBackPressed();
			break;
		case R.id.btn_common_title_next:
			AppLog.log("AAAAA =====BrightLightSetting=====1");
			// With no mode icon shown the screen closes as cancelled and nothing is saved or sent.
			if (autoIcon.getVisibility() != View.VISIBLE && manualIcon.getVisibility() != View.VISIBLE
					&& infraredIcon.getVisibility() != View.VISIBLE && timerIcon.getVisibility() != View.VISIBLE) {
				setResult(RESULT_CANCELED);
				finish();
				applyExitAnim();
				break;
			}
			AppLog.log("AAAAA =====BrightLightSetting=====2");
			if (ledBright == null) {
				ToastUtils.showShort(this, R.string.operate_err);
				onBackPressed();
			}
			AppLog.log("AAAAA =====BrightLightSetting=====3");
			SharedPreferences.Editor editor = prefs.edit();
			values = new int[6];
			AppLog.log("AAAAA =====BrightLightSetting=====4 m_mode:" + mode);
			if (mode == 0) {
				// Manual mode takes its brightness from the saved ManualModeBrightness value,
				// default 50, not from the device reading.
				values[0] = prefs.getInt("ManualModeBrightness", 50);
			}
			if (mode == 1) {
				// Auto mode keeps a brightness of at least 50, for example 30 becomes 50 and 70
				// stays 70.
				values[0] = brightness >= 50 ? brightness : 50;
			}
			if (mode == 2) {
				values[0] = brightness;
				// The infrared time is parsed from the button text, which the seek bar keeps at a
				// multiple of 30.
				values[1] = Integer.valueOf(infraredTimeButton.getText().toString());
				editor.putInt("LedBrightPirTime_" + cameraId, values[1]);
			}
			if (mode == 3) {
				values[0] = brightness;
				// Timer times are stored as seconds since midnight, for example "22:00" becomes
				// 79200.
				values[2] = timeStringToSeconds(beginButton.getText().toString());
				values[3] = timeStringToSeconds(endButton.getText().toString());
				editor.putInt("LedBrightRecordTimeBegin_" + cameraId, values[2]);
				editor.putInt("LedBrightRecordTimeEnd_" + cameraId, values[3]);
			}
			// Preferences are committed before the device call, so the saved values stay even if
			// the send fails.
			editor.commit();
			AppLog.log("AAAAA =====BrightLightSetting=====5");
			// Writes the mode and values into the device model that the level 3 send below passes
			// on whole.
			applyLedConfig(mode, values);
			if (ledBright == null) {
				ToastUtils.showShort(this, R.string.operate_err);
				onBackPressed();
				break;
			}
			Logger2.log("AAAAA", "version:" + version);
			AppLog.log("AAAAA =====BrightLightSetting=====6 version:" + version);
			if (ledBright.getValues() != null) {// 还是要判断是否为空,否则空指针
				AppLog.log("AAAAA =====BrightLightSetting=====6.0 length:" + ledBright.getValues().length+",mode:"+ledBright.getMode()+",value:"+ledBright.getValue());
				// Level 3 firmware gets the whole model in one call; older firmware is sent only a
				// mode and, for manual mode, a brightness, and infrared or timer choices send
				// nothing there.
				if (FirmwareVersionChecker.isFirmwareSupported(3, version)) {
					xmSystem.xmGetInfoManager(cameraId).xmSetLmParam(ledBright, new OnXmSimpleListener() {

						@Override
						public void onSuc() {
							AppLog.log("AAAAA =====BrightLightSetting=====6.2");
							Message msg = brightLightHandler.obtainMessage(1);
							// The chosen mode goes back to the caller through message 1, and the
							// broadcast announces that the LED value has changed.
							msg.obj = mode;
							brightLightHandler.sendMessage(msg);
							Intent intent = new Intent();
							intent.setAction("com.pelrelio.camera.ledvalue.changed");
							sendBroadcast(intent);
						}

						@Override
						public void onErr(XmErrInfo error) {
							AppLog.log("AAAAA =====BrightLightSetting=====6.1");
							if (!handleError(error.errId, error.errCode)) {
								ToastUtils.showShort(DeviceBrightLightSettingActivity.this, R.string.operate_err);
							}
						}
					});
				} else {
					if (autoIcon.getVisibility() == View.VISIBLE) {
						// Auto on older firmware is a chain: set mode 1, then ensureMinBrightness,
						// which closes the screen.
						xmSystem.xmGetInfoManager(cameraId)
								.xmSetBrightnessMode(1, new OnXmSimpleListener() {

									@Override
									public void onSuc() {
										AppLog.log("AAAAA =====BrightLightSetting=====6.4");
										ensureMinBrightness();
									}

									@Override
									public void onErr(XmErrInfo error) {
										AppLog.log("AAAAA =====BrightLightSetting=====6.3");
										handleError(error.errId, error.errCode);
									}
								});
					} else if (manualIcon.getVisibility() == View.VISIBLE) {
						xmSystem.xmGetInfoManager(cameraId)
								.xmSetBrightnessMode(0, new OnXmSimpleListener() {

									@Override
									public void onSuc() {
										AppLog.log("AAAAA =====BrightLightSetting=====6.6");
										// Manual on older firmware sets mode 0, then applies the
										// saved manual brightness before closing with mode 0.
										xmSystem.xmGetInfoManager(cameraId).xmSetBrightness(
												prefs.getInt("ManualModeBrightness", 50),
												new OnXmSimpleListener() {

													@Override
													public void onErr(XmErrInfo error) {
														AppLog.log("AAAAA =====BrightLightSetting=====6.7");
														if (!handleError(error.errId, error.errCode)) {
															ToastUtils.showShort(DeviceBrightLightSettingActivity.this,
																	R.string.operate_err);
														}
													}

													@Override
													public void onSuc() {
														AppLog.log("AAAAA =====BrightLightSetting=====6.8");
														Message msg = brightLightHandler.obtainMessage(1);
														msg.obj = 0;
														brightLightHandler.sendMessage(msg);
														Intent intent = new Intent();
														intent.setAction("com.pelrelio.camera.ledvalue.changed");
														sendBroadcast(intent);
													}
												});
									}

									@Override
									public void onErr(XmErrInfo error) {
										AppLog.log("AAAAA =====BrightLightSetting=====6.5");
										if (!handleError(error.errId, error.errCode)) {
											ToastUtils.showShort(DeviceBrightLightSettingActivity.this,
													R.string.operate_err);
										}
									}
								});
					

					}
				}
			} else {
				// With no values array on the model the screen goes back without sending anything
				// to the device.
				AppLog.log("AAAAA =====BrightLightSetting=====6.0 mLedBright.getValues()==null,mode:"+ledBright.getMode()+",value:"+ledBright.getValue());
				onBackPressed();
			}
			break;
		default:
			break;
		}
	}
}
