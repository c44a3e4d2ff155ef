/*
 * Shows the alarm records stored for one camera inside a begin/end time window taken from the
 * launching intent, and lets the user multi-select and delete them or open one. onCreate starts a
 * background fetch of cloud order info, loads alarms from the alarm DAO into alarmItems and builds
 * the list, adapter and selection manager; a broadcast receiver and onResume reload the same
 * window. Tapping an alarm outside edit mode checks camera firmware and record storage location,
 * then either opens a picture download screen or runs a cloud chain: credential fetch, index file
 * download, parsing into merged segments and a time match that leads to a playback or live-view
 * dialog. Each of the two network steps retries once after a second, guarded by flags reset on
 * every tap. Leaving through the back key or the bar back button deletes the new-alarm entries for
 * this camera and window.
 */
package com.pelrelio.activity.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.main.AlarmListAdapter;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.model.AlarmItem2;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.PrivacyText;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.myview.listselect.ListSelectListener;
import com.pelrelio.myview.listselect.ListSelectionManager;
import com.pelrelio.myview.listselect.ListSelectionManager.SelectionItem;
import com.pelrelio.myview.listselect.ListViewHost;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * PermissionCallback supplies onPermissionResult, which is keyed by the request code passed to
 * requestPermission in the item click handler.
 */
public class V2AlarmDeviceListActivity extends BaseActivity implements PermissionCallback
{

	private LinearLayout noneLayout;
	private ListView alarmListView;
	private TextView checkAllText;
	private TextView deleteText;
	/**
	 * Read from the "device_camera_id" extra with a default of 0; every DAO query, cloud call and
	 * launched screen uses it.
	 */
	private int cameraId;
	/**
	 * loadAlarms replaces this with a new list on each call, so after a reload the adapter must be
	 * given the new list through setData, as onResume and the receiver do; initViews hands the
	 * first list to the adapter constructor.
	 */
	private ArrayList<AlarmItem2> alarmItems;
	private AlarmListAdapter listAdapter;
	private AutoFitTextView titleNextText;
	private Context context = this;
	/**
	 * Decides what the check-all button does next; item clicks keep it in step by comparing the
	 * selected count with the list size.
	 */
	private boolean allSelected = false;
	private boolean editMode = false;
	/**
	 * The same list object is handed to AlarmListAdapter, so it is only cleared and mutated in
	 * place, never reassigned.
	 */
	private ArrayList<AlarmItem2> selectedItems = new ArrayList<AlarmItem2>();
	private IAlarmDao alarmDao;
	/**
	 * Rows here are removed per record when an alarm is tapped or deleted, and for the whole
	 * camera and window when the screen is left or becomes empty.
	 */
	private INewAlarmDao newAlarmDao;
	private NewAlarmReceiver newAlarmReceiver;
	private IXmFilePlayCtrl filePlayCtrl;
	private InfoDialog deleteDialog;
	/**
	 * Long extras, but loadAlarms and the newAlarmDao window deletes receive them cast to int
	 * while the alarmDao count queries get the long values, so the window must fit in int range
	 * for both to agree.
	 */
	private long alarmBeginTime;
	private long alarmEndTime;
	/**
	 * Captured when scrolling goes idle and reapplied with scrollTo in onResume after the list is
	 * reloaded.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Set to false on every branch of the item click chain that falls back to openPicDownload.
	 */
	boolean useDeviceStorage = true;

	/**
	 * The bar back button clears the window's new-alarm rows and then calls
	 * registerAlarmReceiver(), which clears them again and triggers onBackPressed. R.id.lin_select
	 * is bound in initViews but lands in the default case here.
	 */
	@Override
	protected void onViewClick(int id)
	{
		switch(id)
		{
		case R.id.btn_bar_back:
			newAlarmDao.deleteByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
			registerAlarmReceiver();
			break;
		case R.id.btn_common_title_next:
			toggleEditMode();
			break;
		default:
			break;
		}
	}

	private static class ActivityHandler extends WeakHandler<V2AlarmDeviceListActivity>
	{
		public ActivityHandler(V2AlarmDeviceListActivity owner)
		{
			super(owner);
		}

		@Override
		public void handleMessage(V2AlarmDeviceListActivity owner, Message msg)
		{
			int what = msg.what;
		}
	}

	private Handler messageHandler = new ActivityHandler(this);

	/**
	 * ListSelectionManager calls onDelete after deleteItems; the list entries are removed from the
	 * selections argument, but the database rows and files are removed from selectedItems, so
	 * selectedItems must still hold the selection when deleteItems runs.
	 */
	ListSelectListener selectListener = new ListSelectListener()
	{

		@Override
		public void onDelete(@NonNull ViewGroup adapterView, @NonNull SelectionItem[] selections)
		{
			for(SelectionItem item : selections)
			{
				// remove(Object) drops the first entry equal to item.data, so AlarmItem2 equality
				// decides the match.
				alarmItems.remove(item.data);
			}
			// For each selected alarm, its new-alarm row goes by record id and its local image by
			// path (skipped when the path is empty); the alarm rows are collected and removed from
			// alarmDao in one batch afterwards.
			ArrayList<DbXmAlarm> dbItems = new ArrayList<>();
			for(int k = 0; k < selectedItems.size(); k++)
			{
				dbItems.add(selectedItems.get(k).getAlarm());
				newAlarmDao.deleteByRecord(selectedItems.get(k).getAlarm().getRecordId());
				if(!TextUtils.isEmpty(selectedItems.get(k).getAlarm().getPath()))
				{
					deleteLocalFile(selectedItems.get(k).getAlarm().getPath());
				}
			}
			alarmDao.remove(dbItems);
			// When no alarm remains for this camera and window, the new-alarm rows go too and the
			// screen closes; the rest of the method still runs before finish takes effect.
			if(alarmDao.queryCountByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, alarmBeginTime, alarmEndTime) == 0)
			{
				newAlarmDao.deleteByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
				finish();
				applyExitAnim();
			}
			setBarTitleText("");
			// toggleEditMode leaves edit mode and clears selectedItems itself; the clear below
			// covers the case where nothing was selected.
			if(selectedItems.size() > 0)
			{
				toggleEditMode();
			}
			selectedItems.clear();
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					listAdapter.notifyDataSetChanged();
				}

			});
			// Announces the deletion with an implicit broadcast that carries only the action
			// string.
			Intent intent0 = new Intent();
			intent0.setAction("ALARM_DELETE_ACTION");
			sendBroadcast(intent0);
		}
	};

	/**
	 * Maps each selected alarm to its current list position by matching record ids. Example: list
	 * record ids [5, 7, 9] and selection [9, 5] give selections (2, item 9) then (0, item 5), in
	 * selection order; duplicate record ids in the list would each produce a selection.
	 */
	private void deleteSelectedAlarms()
	{
		ArrayList<SelectionItem> selectedSelections = new ArrayList<SelectionItem>();
		for(int i = 0; i < selectedItems.size(); i++)
		{
			for(int j = 0; j < alarmItems.size(); j++)
			{
				if(alarmItems.get(j).getAlarm().getRecordId() == selectedItems.get(i).getAlarm().getRecordId())
					selectedSelections.add(new SelectionItem(j, alarmItems.get(j)));
			}
		}
		listSelector.deleteItems(selectedSelections);
	}

	/**
	 * Leaving edit mode restores the full-height list, resets button texts and title, and drops
	 * the selection; entering only shrinks the list and swaps the button text, keeping any
	 * existing selection.
	 */
	private void toggleEditMode()
	{
		if(editMode)
		{
			restoreListLayout();
			listAdapter.setEditMode(false);
			editMode = false;
			titleNextText.setText(R.string.select);
			checkAllText.setText(R.string.select_all);
			setBarTitle(R.string.alarm);
			selectedItems.clear();
			listAdapter.notifyDataSetChanged();
		}else
		{
			shrinkListForEdit();
			listAdapter.setEditMode(true);
			editMode = true;
			titleNextText.setText(R.string.cancel);
			listAdapter.notifyDataSetChanged();
		}
	}

	private void shrinkListForEdit()
	{
		ViewGroup.LayoutParams params = alarmListView.getLayoutParams();
		// Uses the currently measured heights, e.g. a 1200 px list and a 120 px check-all bar give
		// a fixed 1080 px; the value stays fixed until restoreListLayout replaces it.
		params.height = alarmListView.getHeight() - checkAllText.getHeight();
		alarmListView.setLayoutParams(params);
	}

	private void restoreListLayout()
	{
		// A fresh LinearLayout params object replaces whatever params the layout file gave the
		// list, such as weights or margins.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		alarmListView.setLayoutParams(params);
	}

	ListSelectionManager listSelector;

	@Override
	public void onPermissionResult(boolean isSuccess, int requestCode)
	{
		switch(requestCode)
		{
		case 109:
			if(!isSuccess)
			{
				messageHandler.sendEmptyMessage(101);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Switches on resultCode rather than requestCode; result 101 from a launched screen repeats
	 * the emptiness check used after a delete and closes this screen when no alarms remain for the
	 * window.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger2.debug("Demo", "V2AlarmDevice" + requestCode + "--" + resultCode);
		switch(resultCode)
		{
		case 101:
			Logger2.info("AAAAA", "onActivityResult:101");
			if(alarmDao.queryCountByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, alarmBeginTime, alarmEndTime) == 0)
			{
				newAlarmDao.deleteByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
				finish();
				applyExitAnim();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Without a current account the activity finishes at once and every field stays null, which is
	 * why onResume checks listAdapter. DAOs and filePlayCtrl are set before loadAlarms because it
	 * uses both, and loadAlarms runs before initViews because the adapter and updateEmptyView read
	 * alarmItems.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_v2_alarm_device_list);
		if(xmSystem.xmGetCurAccount() == null)
		{
			finish();
		}else
		{ // 获取设备CameraID
			Intent intent = getIntent();
			newAlarmDao = DaoProvider.getNewAlarmDao(context);
			alarmDao = DaoProvider.getAlarmDao(context);
			cameraId = intent.getIntExtra("device_camera_id", 0);
			filePlayCtrl = xmSystem.xmGetFilePlayController();
			filePlayCtrl.setCurCameraId(cameraId);
			alarmBeginTime = intent.getLongExtra("alarm_begin_time", 0);
			alarmEndTime = intent.getLongExtra("alarm_end_time", 0);
			// Shows the loading view and starts the cloud order request; cloudOrderInfo stays null
			// and cloudStartTime 0 until its callback stores values.
			cancelLoading();
			// 加载设备报警信息  alarmBeginTime   alarmEndTime
			loadAlarms((int) alarmBeginTime, (int) alarmEndTime);
			initViews();
			Logger2.info("AAAAAEEEEE", "this is V2AlarmDeviceListActivity");
		}
	}

	/**
	 * The receiver is registered only when initViews ran; any exception from unregistering, such
	 * as IllegalArgumentException for a receiver that is not registered, is swallowed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(newAlarmReceiver != null)
		{
			try
			{
				unregisterAlarmReceiver(newAlarmReceiver);
			}catch(Exception e)
			{
			}
		}
	}

	private void unregisterAlarmReceiver(BroadcastReceiver receiver)
	{
		unregisterReceiver(receiver);
	}

	private void registerAlarmReceiver(BroadcastReceiver receiver, String filterAction)
	{
		IntentFilter intentFilter = new IntentFilter(filterAction);
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * The back key's down event goes through registerAlarmReceiver(), which clears the window's
	 * new-alarm rows and calls onBackPressed, before the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{ // Back
			registerAlarmReceiver();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true for every key-up event, so none reaches later handling; a back key-up clears
	 * the new-alarm rows and calls registerAlarmReceiver() again.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		super.onKeyUp(keyCode, event);
		if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
		{
			newAlarmDao.deleteByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);

			registerAlarmReceiver();
		}
		return true;
	}

	/**
	 * Registered in initViews for "com.xm.NewAlarmAction"; on each matching broadcast it reloads
	 * the window from the database, rebinds the adapter and posts the empty-view update.
	 */
	private class NewAlarmReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent != null && intent.getAction().equals("com.xm.NewAlarmAction"))
			{
				loadAlarms((int) alarmBeginTime, (int) alarmEndTime);
				if(listAdapter != null)
				{
					listAdapter.setData(alarmItems);
					listAdapter.notifyDataSetChanged();
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							updateEmptyView();
						}

					});
				}
			}
		}
	}

	/**
	 * Builds the local-day bounds of the given time, 00:00:00 to 23:59:59 via Time.set(second,
	 * minute, hour, day, month, year), plus a compact date string and the day's index file name.
	 * An empty name ends the search with the not-found dialog; otherwise the cache directory plus
	 * separator plus name becomes the save path, and the directory itself travels on as indexPath
	 * for later parsing.
	 */
	private void playIndexedRecord(Time time)
	{
		Time newUtcStartTime = new Time();
		Time newUtcEndTime = new Time();
		String newIndexDate = TimeUtils.formatDateCompact(time.toMillis(false));
		newUtcStartTime.set(0, 0, 0, time.monthDay, time.month, time.year);
		newUtcEndTime.set(59, 59, 23, time.monthDay, time.month, time.year);
		String indexname = PrivacyText.dayIndexFileName(newIndexDate);
		if(!TextUtils.isEmpty(indexname))
		{
			String localCacheDir = CacheDirUtil.getDir(xmSystem.xmGetCurAccount().getmUsername(), cameraId, newIndexDate) + File.separator;
			String indexSavePath = localCacheDir + indexname;
			fetchCloudCredential(newIndexDate, indexSavePath, localCacheDir, newUtcStartTime, newUtcEndTime, time);
		}else
		{
			hideLoading();
			Logger2.info("AAAAAEEEEE", "TextUtils.isEmpty(indexname)");
			AppLog.log("AAAAA  V2AlarmDeviceListActivity TextUtils.isEmpty(indexname)");
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					showNotFoundDialog();
				}

			});
		}
	}

	/**
	 * Null is ignored; contains and remove use AlarmItem2 equality, so a second tap on the same
	 * item deselects it.
	 */
	private void toggleSelection(AlarmItem2 item)
	{
		if(item != null)
		{
			if(selectedItems.contains(item))
			{
				selectedItems.remove(item);
			}else
			{
				selectedItems.add(item);
			}
		}
	}

	/**
	 * Downloads "<date>/<index name>" into indexSavePath. The first error schedules one repeat of
	 * this call after 1000 ms and sets indexRetried; a second error hides loading and shows the
	 * not-found dialog. Success hands the saved file to playFromCloudIndex.
	 */
	private void downloadCloudIndex(final XmCloudCredentialInfo credentialInfo, final String newIndexDate, final String indexSavePath, final String indexPath, final Time newUtcStartTime, final Time newUtcEndTime, final Time time)
	{
		String cloudFileName = newIndexDate + "/" + PrivacyText.dayIndexFileName(newIndexDate);
		Logger2.info("AAAAAEEEEE", "mCameraId:" + cameraId + ", credentialInfo:" + credentialInfo.getCloud_provider_id() + ", cloudFileName:" + cloudFileName + ", indexPath:" + indexSavePath);
		xmSystem.xmDowncloudFile(cameraId, credentialInfo, cloudFileName, indexSavePath, new OnXmSimpleListener()
		{

			@Override
			public void onErr(XmErrInfo erroInfo)
			{
				if(!indexRetried)
				{
					AppLog.log("AAAAA  V2AlarmDeviceListActivity downloadCloudIndex onErr1:" + erroInfo.errCode);
					indexRetried = true;
					handler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							downloadCloudIndex(credentialInfo, newIndexDate, indexSavePath, indexPath, newUtcStartTime, newUtcEndTime, time);
						}

					}, 1000);
				}else
				{
					hideLoading();
					Logger2.info("AAAAAEEEEE", "downloadCloudIndex onErr");
					AppLog.log("AAAAA  V2AlarmDeviceListActivity downloadCloudIndex onErr2:" + erroInfo.errCode);
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showNotFoundDialog();
						}

					});
				}
			}

			@Override
			public void onSuc()
			{
				playFromCloudIndex(indexSavePath, indexPath, newUtcStartTime, newUtcEndTime);
			}
		});
	}

	/**
	 * A missing file is skipped and the result of delete is ignored.
	 */
	private void deleteLocalFile(String sPath)
	{
		File file = new File(sPath);
		if(file.exists())
		{
			file.delete();
		}
	}

	/**
	 * Parses the index directory over the day window in seconds (toMillis / 1000), converts
	 * entries to files, merges them into segments and tries an exact match first, then the shifted
	 * match. Either hit shows the dialog that offers playback; a missing index file, a null parse
	 * result or no match shows the not-found dialog, posted through two nested handler turns.
	 */
	private void playFromCloudIndex(String indexFilePath, String indexDir, Time newUtcStartTime, Time newUtcEndTime)
	{
		File file = new File(indexFilePath);
		if(file.exists())
		{
			//嘗試播放
			List<XmCloudInfo> xmCloudInfoList = xmSystem.parseCloudFileByIndex(indexDir, newUtcStartTime.toMillis(false) / 1000, newUtcEndTime.toMillis(false) / 1000);
			if(xmCloudInfoList != null)
			{
				List<XmRemoteFile> xmRemoteFileList = convertCloudFiles(xmCloudInfoList);
				List<RecordSegment> segmentList = buildSegments(xmRemoteFileList);
				if(containsPlayTime(segmentList, playStartTime, false))
				{
					// 有此云录像时段
					hideLoading();
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showFinishDialog();

						}

					});
					return;
				}
				if(containsPlayTime(segmentList, playStartTime, true))
				{
					// 有此云录像时段
					hideLoading();
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showFinishDialog();

						}

					});
					return;
				}
			}
		}
		hideLoading();
		Logger2.info("AAAAAEEEEE", "showGotoRealPlayDialog");
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						showNotFoundDialog();
					}

				});
			}

		});
	}

	/**
	 * Requests cloud credentials for the given day; the first error retries this call once after
	 * 1000 ms using credentialRetried, a second error shows the not-found dialog, and success
	 * continues with downloadCloudIndex carrying the same arguments.
	 */
	private void fetchCloudCredential(final String newIndexDate, final String indexSavePath, final String indexPath, final Time newUtcStartTime, final Time newUtcEndTime, final Time time)
	{
		xmSystem.xmGetInfoManager(cameraId).xmGetCloudCredentialInfo(new OnXmListener()
		{

			@Override
			public void onErr(XmErrInfo erroInfo)
			{
				if(!credentialRetried)
				{
					AppLog.log("AAAAA  V2AlarmDeviceListActivity getCloudCredentialInfo onErr1:" + erroInfo.errCode);
					credentialRetried = true;
					handler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							fetchCloudCredential(newIndexDate, indexSavePath, indexPath, newUtcStartTime, newUtcEndTime, time);
						}

					}, 1000);
				}else
				{
					hideLoading();
					Logger2.info("AAAAAEEEEE", "getCloudCredentialInfo onErr");
					AppLog.log("AAAAA  V2AlarmDeviceListActivity getCloudCredentialInfo onErr2:" + erroInfo.errCode);
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showNotFoundDialog();
						}

					});
				}
			}

			@Override
			public void onSuc(Object obj)
			{
				onCredentialInfo((XmCloudCredentialInfo) obj);
			}

			public void onCredentialInfo(XmCloudCredentialInfo credentialInfo)
			{
				downloadCloudIndex(credentialInfo, newIndexDate, indexSavePath, indexPath, newUtcStartTime, newUtcEndTime, time);
			}
		}, time);
	}

	/**
	 * Set by seekToAlarm in milliseconds shifted by the local zone offset; containsPlayTime may
	 * move playStartTime, and openPlayback sends both as extras.
	 */
	private long playStartTime;
	private long playEndTime;

	/**
	 * One merged recording span, holding the earliest start, the latest end and the last file
	 * merged into it.
	 */
	private class RecordSegment
	{

		public Time startTime;
		public Time endTime;
		public XmRemoteFile remoteFile;
	}

	private InfoDialog searchNoneDialog;
	private InfoDialog searchFinishDialog;

	// Checks the play time, or with addTimeitem a time shifted by -10..+50 s, against the segments and moves playStartTime on a hit
	private boolean containsPlayTime(List<RecordSegment> segmentList, long playTime, boolean addTimeitem)
	{
		// Segments are tested in list order and the first hit returns; each one is tested only
		// when playTime exceeds cloudStartTime, which stays 0 until the order info callback sets
		// it.
		for(int i = 0; i < segmentList.size(); i++)
		{
			if(playTime > cloudStartTime)
			{
				if(!addTimeitem)
				{
					// Inclusive on both ends: with a segment 10:00:00 to 10:05:00, a play time of
					// 10:02:00 matches and playStartTime stays unchanged.
					if(playTime >= segmentList.get(i).startTime.toMillis(false) && playTime <= segmentList.get(i).endTime.toMillis(false))
					{
						// 有此云录像时段
						playStartTime = playStartTime;
						AppLog.log("V2AlarmDeviceListActivity isContain at startTime!");
						return true;
					}
				}else
				{
					// Offsets are tried per segment in the order −10, +10, +20, +30, +40, +50
					// seconds, and the first passing offset is added to the playStartTime field.
					// Example: a play time of 10:00:00 against a segment 10:00:20 to 10:05:00
					// fails the start bound at −10 and +10, passes at +20, and playStartTime moves
					// forward 20000 ms.
					if(playTime - 10 * 1000 >= segmentList.get(i).startTime.toMillis(false) && playTime - 10 <= segmentList.get(i).endTime.toMillis(false))
					{
						// 有此云录像时段
						playStartTime = playStartTime - 10 * 1000;
						AppLog.log("V2AlarmDeviceListActivity isContain at startTime - 10!");
						return true;
					}else if(playTime + 10 * 1000 >= segmentList.get(i).startTime.toMillis(false) && playTime + 10 <= segmentList.get(i).endTime.toMillis(false))
					{
						// 有此云录像时段
						playStartTime = playStartTime + 10 * 1000;
						AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 10!");
						return true;
					}else if(playTime + 20 * 1000 >= segmentList.get(i).startTime.toMillis(false) && playTime + 20 <= segmentList.get(i).endTime.toMillis(false))
					{
						// 有此云录像时段
						playStartTime = playStartTime + 20 * 1000;
						AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 20!");
						return true;
					}else if(playTime + 30 * 1000 >= segmentList.get(i).startTime.toMillis(false) && playTime + 30 <= segmentList.get(i).endTime.toMillis(false))
					{
						// 有此云录像时段
						playStartTime = playStartTime + 30 * 1000;
						AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 30!");
						return true;
					}else if(playTime + 40 * 1000 >= segmentList.get(i).startTime.toMillis(false) && playTime + 40 <= segmentList.get(i).endTime.toMillis(false))
					{
						// 有此云录像时段
						playStartTime = playStartTime + 40 * 1000;
						AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 40!");
						return true;
					}else if(playTime + 50 * 1000 >= segmentList.get(i).startTime.toMillis(false) && playTime + 50 <= segmentList.get(i).endTime.toMillis(false))
					{
						// 有此云录像时段
						playStartTime = playStartTime + 50 * 1000;
						AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 50!");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Keeps only files ending after a cutoff of now minus the day count found after the first '|'
	 * in the order config; without order info the cutoff is 0 and every file is kept. The config
	 * must hold a number after a '|', or split indexing or Long.valueOf throws.
	 */
	private List<RecordSegment> buildSegments(List<XmRemoteFile> xmRemoteFileList)
	{
		List<RecordSegment> segmentList = new ArrayList<V2AlarmDeviceListActivity.RecordSegment>();
		long timeTaoCan;
		if(cloudOrderInfo != null)
		{
			String taocanTip = cloudOrderInfo.getConfig();
			String aa = taocanTip.split("\\|")[1];
			long days = Long.valueOf(aa);
			// Long arithmetic throughout, e.g. 7 days gives 604800000 ms before the cutoff.
			timeTaoCan = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000;
			Logger2.debug("AAAAAEEEEE", "mCloudeOrderInfo.getConfig:" + cloudOrderInfo.getConfig() + ", days:" + days + ", timeTaoCan:" + timeTaoCan + ",getOrder_start_time:" + cloudOrderInfo.getOrder_start_time());
		}else
		{
			timeTaoCan = 0;
			Logger2.info("AAAAAEEEEE", "mCloudeOrderInfo==null");
			AppLog.log("AAAAA  mCloudeOrderInfo==null");
		}
		XmRemoteFile temp = null;
		for(int i = 0; i < xmRemoteFileList.size(); i++)
		{
			if(xmRemoteFileList.get(i).getEndTime().toMillis(false) >= timeTaoCan)
			//顺序易乱,需要做判断
			{
				if(temp == null)
				{
					RecordSegment record = new RecordSegment();
					record.startTime = xmRemoteFileList.get(i).getStartTime();
					record.endTime = xmRemoteFileList.get(i).getEndTime();
					record.remoteFile = xmRemoteFileList.get(i);
					segmentList.add(record);
				}else
				{
					// temp is the previous kept file, not the merged segment. A file merges when
					// that previous end lies inside its own span, including touching ends: A 10:00
					// to 10:05 then B 10:04 to 10:10 become one segment 10:00 to 10:10 holding B,
					// and C 10:20 to 10:25 starts a new one.
					if((temp.getEndTime().toMillis(false) >= xmRemoteFileList.get(i).getStartTime().toMillis(false)) && (temp.getEndTime().toMillis(false) <= xmRemoteFileList.get(i).getEndTime().toMillis(false)))
					{
						RecordSegment record = new RecordSegment();
						record.startTime = segmentList.get(segmentList.size() - 1).startTime;
						segmentList.remove(segmentList.size() - 1);
						record.endTime = xmRemoteFileList.get(i).getEndTime();
						record.remoteFile = xmRemoteFileList.get(i);
						segmentList.add(record);
					}else
					{
						RecordSegment record = new RecordSegment();
						record.startTime = xmRemoteFileList.get(i).getStartTime();
						record.endTime = xmRemoteFileList.get(i).getEndTime();
						record.remoteFile = xmRemoteFileList.get(i);
						segmentList.add(record);
					}
				}
				temp = xmRemoteFileList.get(i);
			}
		}
		return segmentList;
	}

	/**
	 * Entries with an empty cloud path are dropped; begin and end seconds become milliseconds
	 * through a long multiplication, the file name is the path's last segment and the size is set
	 * to 0.
	 */
	private List<XmRemoteFile> convertCloudFiles(List<XmCloudInfo> xmCloudInfoList)
	{
		Log.d("XmTimeLineFragment", "parseCloudFileToRemoteFile:begin " + Logger2.currentTime());
		List<XmRemoteFile> xmRemoteFileList = new ArrayList<XmRemoteFile>();
		if(xmCloudInfoList != null)
		{
			for(int i = 0; i < xmCloudInfoList.size(); i++)
			{
				if(!TextUtils.isEmpty(xmCloudInfoList.get(i).getCloudFilePath()))
				{
					Time startTime = new Time();
					startTime.set(xmCloudInfoList.get(i).getBegintime() * 1000L);
					Time endTime = new Time();
					endTime.set(xmCloudInfoList.get(i).getEndtime() * 1000L);
					XmRemoteFile item = new XmRemoteFile();
					item.setStartTime(startTime);
					item.setEndTime(endTime);
					File file = new File(xmCloudInfoList.get(i).getCloudFilePath());
					item.setFileName(file.getName());
					item.setFilePath(xmCloudInfoList.get(i).getCloudFilePath());
					item.setFileSize(0);
					xmRemoteFileList.add(item);
				}
			}
		}
		return xmRemoteFileList;
	}

	/**
	 * Built on first use and reused afterwards; confirming opens live view and the cancel listener
	 * is empty.
	 */
	private void showNotFoundDialog()
	{
		if(searchNoneDialog == null)
		{
			searchNoneDialog = new InfoDialog(this);
			searchNoneDialog.setOkButton(R.string.realTime, new InfoDialog.ConfirmListener()
			{

				@Override
				public void onConfirm()
				{
					openLivePlay();
				}
			}).setCancelButton(R.string.cancel, new InfoDialog.CancelListener()
			{

				@Override
				public void onCancel()
				{
				}
			}).setContentText(R.string.recoed_searching_result_none);
		}
		searchNoneDialog.show();
	}

	/**
	 * Converts the alarm's second timestamps to milliseconds and subtracts the current zone plus
	 * DST offset. Example: begin 1,000,000 s with a +8 h zone and no DST gives 1,000,000,000 −
	 * 28,800,000 = 971,200,000 ms. The offset is taken for the present moment, not for the alarm's
	 * date.
	 */
	private void seekToAlarm(int i)
	{
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		playStartTime = (alarmItems.get(i).getAlarm().getBeginTime()) * 1000L - offset;
		playEndTime = (alarmItems.get(i).getAlarm().getEndTime()) * 1000L - offset;
		Time time = new Time();
		time.set(playStartTime);
		playIndexedRecord(time);
	}

	/**
	 * Built once and reused; confirming opens playback with the current play window.
	 */
	private void showFinishDialog()
	{
		if(searchFinishDialog == null)
		{
			searchFinishDialog = new InfoDialog(this);
			searchFinishDialog.setOkButton(R.string.record_goto_look, new InfoDialog.ConfirmListener()
			{

				@Override
				public void onConfirm()
				{
					openPlayback();
				}
			}).setCancelButton(R.string.cancel, new InfoDialog.CancelListener()
			{

				@Override
				public void onCancel()
				{
				}
			}).setContentText(R.string.recoed_search_finish_tip);
		}
		searchFinishDialog.show();
	}

	/**
	 * Passes the tapped item as a serializable plus the camera and window extras under request
	 * code 0; its result returns through onActivityResult, which looks only at the result code.
	 */
	private void openPicDownload(int i)
	{
		Intent intent = new Intent(this, V2DownPicActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("cur_alarm", (AlarmItem2) listAdapter.getItem(i));
		intent.putExtra("device_camera_id", cameraId);
		intent.putExtra("alarm_begin_time", alarmBeginTime);
		intent.putExtra("alarm_end_time", alarmEndTime);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
		applyEnterAnim();
	}

	/**
	 * Posted to the handler so the launch happens on the handler's thread even when this is called
	 * from a dialog or SDK callback.
	 */
	private void openLivePlay()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(getUiContext(), V2DevicePlayActivity.class);
				intent.putExtra("ID", cameraId);
				startActivity(intent);
				applyEnterAnim();
			}
		});
	}

	/**
	 * Ends quietly when the device monitor or the camera's device is missing; otherwise it opens
	 * the play screen in playback mode with the possibly shifted playStartTime.
	 */
	private void openPlayback()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DeviceMonitor mDeviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
				if(null == mDeviceMonitor)
				{
					return;
				}

				if(null == mDeviceMonitor.getDeviceByCameraId(cameraId))
				{
					return;
				}
				Intent intent = new Intent(getUiContext(), V2DevicePlayActivity.class);
				intent.putExtra("ID", cameraId);
				intent.putExtra("RemoteBeginTime", playStartTime);
				intent.putExtra("RemoteEndTime", playEndTime);
				intent.putExtra("NeedPlayBack", true);
				startActivity(intent);
				applyEnterAnim();
			}
		});
	}

	/**
	 * Parameters shadow the fields of the same names. alarmItems is always replaced, staying empty
	 * when there is no account or no rows. The encrypted flag is set only when filePlayCtrl exists
	 * and the path is non-empty: true for an existing file whose JPG security type is 1 or 2,
	 * false otherwise.
	 */
	private void loadAlarms(int alarmBeginTime, int alarmEndTime)
	{
		alarmItems = new ArrayList<AlarmItem2>();
		if(xmSystem.xmGetCurAccount() != null)
		{
			List<DbXmAlarm> dbXmAlarmList = alarmDao.queryByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, alarmBeginTime, alarmEndTime);
			if(dbXmAlarmList != null)
			{
				for(int i = 0; i < dbXmAlarmList.size(); i++)
				{
					AlarmItem2 item = new AlarmItem2();
					item.setAlarm(dbXmAlarmList.get(i));
					if(filePlayCtrl != null && !TextUtils.isEmpty(dbXmAlarmList.get(i).getPath()))
					{
						File file = new File(dbXmAlarmList.get(i).getPath());
						if(file.exists())
						{
							if(filePlayCtrl.getJpgSecurityType(dbXmAlarmList.get(i).getPath()) == 1 || filePlayCtrl.getJpgSecurityType(dbXmAlarmList.get(i).getPath()) == 2)
							{
								item.setEncrypted(true);
							}else
							{
								item.setEncrypted(false);
							}
						}else
						{
							item.setEncrypted(false);
						}
					}
					alarmItems.add(item);
				}
			}
		}
	}

	/**
	 * noneLayout is found before updateEmptyView needs it, and the adapter shares selectedItems.
	 * The list selector wraps the ListView with selectListener, and the receiver is registered
	 * last.
	 */
	private void initViews()
	{
		setBarTitle(R.string.alarm);
		findAndBindClick(R.id.btn_bar_back);
		findAndBindClick(R.id.lin_select);
		titleNextText = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
		titleNextText.setText(getResources().getString(R.string.select));
		titleNextText.setVisibility(View.VISIBLE);
		titleNextText.setOnClickListener(this);
		noneLayout = (LinearLayout) findViewById(R.id.lay_alarm_none);
		updateEmptyView();
		deleteText = (TextView) findViewById(R.id.tv_photo_delete);
		checkAllText = (TextView) findViewById(R.id.tv_photo_checkall);
		alarmListView = (ListView) findViewById(R.id.lv_alarm_info_device_list);
		listAdapter = new AlarmListAdapter(alarmItems, selectedItems, this, xmSystem.xmGetCurAccount().getmUserId());
		listAdapter.setXmSystem(xmSystem);
		listAdapter.setBeginTime(alarmBeginTime);
		listAdapter.setEndTime(alarmEndTime);
		alarmListView.setAdapter(listAdapter);
		listSelector = new ListSelectionManager(new ListViewHost(alarmListView), selectListener);

		// 绑定列表项单击
		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
			{
				// Reset on every tap so each search gets one retry for the credential step and one
				// for the index download.
				credentialRetried = false;
				indexRetried = false;
				if(!editMode)
				{
					// 查看报警图片
					if(PermissionHelper.hasPermission(V2AlarmDeviceListActivity.this, PermissionHelper.PermissionType.Storage))
					{
						// With storage permission, the tapped record's new-alarm row is cleared
						// and loading is shown. The camera version is checked, then the record
						// storage location; every failure or unsupported case hides loading and
						// opens the picture download screen.
						newAlarmDao.deleteByRecord(((AlarmItem2) alarmItems.get(arg2)).getAlarm().getRecordId());
						showLoadingWithoutCancel();
						xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener()
						{

							@Override
							public void onErr(XmErrInfo erroInfo)
							{
								useDeviceStorage = false;
								hideLoading();
								openPicDownload(arg2);
							}

							@Override
							public void onSuc(Object obj)
							{
								onCameraVersion((String) obj);
							}

							public void onCameraVersion(String version)
							{
								if(!FirmwareVersionChecker.isFirmwareSupported(4, version))
								{
									useDeviceStorage = false;
									hideLoading();
									openPicDownload(arg2);
								}else
								{
									xmSystem.xmGetInfoManager(cameraId).xmGetRecordStorageLocation(new OnXmListener()
									{

										@Override
										public void onErr(XmErrInfo erroInfo)
										{
											useDeviceStorage = false;
											hideLoading();
											openPicDownload(arg2);
										}

										@Override
										public void onSuc(Object obj)
										{
											onStorageLocation((XmRecordStorageLocation) obj);
										}

										public void onStorageLocation(XmRecordStorageLocation storageLocation)
										{
											// Mode 1 leads to the cloud search, and loading stays
											// visible until that chain hides it.
											if(storageLocation.getMode() == 1)
											{
												seekToAlarm(arg2);
											}else
											{
												hideLoading();
												useDeviceStorage = false;
												openPicDownload(arg2);
											}
										}
									});
								}
							}
						});
					}else
					{
						// Without permission the request goes out with code 109 and the tap is not
						// repeated after a grant.
						requestPermission(V2AlarmDeviceListActivity.this, PermissionHelper.PermissionType.Storage, 109);
					}
				}else
				{
					// In edit mode a tap toggles the adapter's item, the title shows the count,
					// and the check-all label follows the count. With 3 alarms, 3 selected shows
					// inverse and 2 shows select all.
					toggleSelection((AlarmItem2) arg0.getAdapter().getItem(arg2));
					listAdapter.notifyDataSetChanged();
					if(selectedItems.size() == 0)
					{
						setBarTitleText("");
					}else
					{
						String tips = getUiContext().getString(R.string.choosed) + selectedItems.size() + getUiContext().getString(R.string.pieces);
						setBarTitleText(tips);
					}
					if(selectedItems.size() == alarmItems.size())
					{
						allSelected = true;
						checkAllText.setText(R.string.inverse);
					}
					if(selectedItems.size() < alarmItems.size())
					{
						allSelected = false;
						checkAllText.setText(R.string.select_all);
					}
				}
			}
		});

		alarmListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Stores the view's own scroll offset rather than the first visible position;
				// onResume reapplies it with scrollTo.
				if(scrollState == SCROLL_STATE_IDLE)
				{
					scrollX = alarmListView.getScrollX();
					scrollY = alarmListView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});

		//全选
		checkAllText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When everything is selected, a click clears the selection. Otherwise it adds
				// each non-null alarm not yet selected, so repeated clicks never create
				// duplicates.
				if(allSelected)
				{
					selectedItems.clear();
					allSelected = false;
					checkAllText.setText(R.string.select_all);
				}else
				{
					for(int i = 0; i < alarmItems.size(); i++)
					{
						if(alarmItems.get(i) != null)
						{
							if(!selectedItems.contains((AlarmItem2) alarmItems.get(i)))
							{
								selectedItems.add((AlarmItem2) alarmItems.get(i));
							}
						}
					}
					allSelected = true;
					checkAllText.setText(R.string.inverse);
				}
				listAdapter.notifyDataSetChanged();
				if(selectedItems.size() == 0)
				{
					setBarTitleText("");
				}else
				{
					String tips = getUiContext().getString(R.string.choosed) + selectedItems.size() + getUiContext().getString(R.string.pieces);
					setBarTitleText(tips);
				}
			}
		});

		//删除
		deleteText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing happens with an empty selection; the confirm dialog is created once and
				// its confirm runs deleteSelectedAlarms, which reaches onDelete through the list
				// selector.
				if(selectedItems.size() > 0)
				{
					if(deleteDialog == null)
					{
						deleteDialog = createConfirmDialog(R.string.reminder, R.string.are_you_sure_you_want_to_delete_these_items, null, null, new InfoDialog.ConfirmListener()
						{

							@Override
							public void onConfirm()
							{
								deleteSelectedAlarms();
							}
						}, null);
					}
					deleteDialog.show();
				}
			}
		});

		newAlarmReceiver = new NewAlarmReceiver();
		registerAlarmReceiver(newAlarmReceiver, "com.xm.NewAlarmAction");
	}

	/**
	 * A null or empty list shows the empty layout; noneLayout must already be found.
	 */
	private void updateEmptyView()
	{
		if(alarmItems != null && alarmItems.size() > 0)
		{
			noneLayout.setVisibility(View.GONE);
		}else
		{
			noneLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared by the back-key and bar-button paths: it clears the window's new-alarm rows and then
	 * calls onBackPressed.
	 */
	public void registerAlarmReceiver()
	{
		newAlarmDao.deleteByCameraIdAndTime(xmSystem.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
		onBackPressed();
	}

	/**
	 * Also runs on the first resume, since onCreate has already built the adapter, so the list is
	 * loaded twice at start; it is skipped only when onCreate finished early.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if(listAdapter != null && alarmItems != null)
		{
			loadAlarms((int) alarmBeginTime, (int) alarmEndTime);
			listAdapter.setData(alarmItems);
			listAdapter.notifyDataSetChanged();
			alarmListView.scrollTo(scrollX, scrollY);
		}
	}

	/**
	 * Set only when the order's provider id is non-zero; buildSegments reads it for its cutoff.
	 */
	private XmCloudeOrderInfo cloudOrderInfo;
	/**
	 * Seconds, computed as now / 1000 minus days × 86400; for 7 days that is now − 604800.
	 */
	private int cloudStartTime;
	private boolean credentialRetried = false;
	private boolean indexRetried = false;

	/**
	 * Shows loading and requests fresh cloud info; a result with provider id 0 leaves
	 * cloudOrderInfo and cloudStartTime unset, and an error only hides loading and logs the code.
	 * As in buildSegments, the config must hold a number after a '|'.
	 */
	private void cancelLoading()
	{
		showLoadingWithoutCancel();
		xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener()
		{

			public void onOrderInfo(XmCloudeOrderInfo mCloudeOrderInfo)
			{
				hideLoading();
				if(mCloudeOrderInfo.getCloud_provider_id() != 0)
				{
					cloudOrderInfo = mCloudeOrderInfo;
					String taocanTip = cloudOrderInfo.getConfig();
					String aa = taocanTip.split("\\|")[1];
					int days = Integer.valueOf(aa);
					cloudStartTime = (int) (System.currentTimeMillis() / 1000 - days * 24 * 60 * 60);
				}
			}

			@Override
			public void onErr(XmErrInfo erroInfo)
			{
				hideLoading();
				AppLog.log("AAAAA V2AlarmDeviceListActivity -> xmUpdateCloudInfoFromServer onErr:" + erroInfo.errCode);
			}

			@Override
			public void onSuc(Object obj)
			{
				onOrderInfo((XmCloudeOrderInfo) obj);
			}
		});
	}
}
