/*
 * Shows one day's media items from the media monitor in a grid, opens a tapped item in
 * MediaShowActivity, and offers an edit mode for selecting and deleting several items. onCreate
 * registers an observer on the monitor, loads the day's list through cancelLoading, then wires the
 * views in registerAlarmReceiver. The title action button switches edit mode on and off. In edit
 * mode, taps and the check-all button flip items in selectedItems and mirror each change in the
 * adapter. A confirmed delete removes the files on a worker thread, broadcasts the remaining list
 * and finishes once the day is empty.
 */
package com.pelrelio.activity.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.MediaItem;
import com.pelrelio.monitor.MediaMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class V2PhotoActivity extends BaseActivity {
	private AutoFitTextView titleActionText;

	private GridView photoGrid;
	private PhotoGridAdapter photoAdapter;
	private TextView deleteButton, checkAllButton;
	/**
	 * True means the next check-all press selects every item and the button reads "select all";
	 * false means the next press inverts the selection.
	 */
	private boolean allSelected = true;
	private boolean editMode = false;
	private boolean mediaChanged = false;
	/**
	 * Kept in step with the adapter's own selection only through toggleItemSelected.
	 */
	private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
	private InfoDialog confirmDialog;
	private String mediaDay;

    private MediaMonitor mediaMonitor = null;
	private IXmFilePlayCtrl filePlayCtrl = null;
	private ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
    /**
     * Any monitor notification reloads the list on the UI thread; cancelLoading reassigns
     * mediaList, so a new adapter is built over the current reference.
     */
    private Observer mediaObserver = new Observer() {
        @Override
        public void update(final Observable arg0, final Object event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (arg0 != null) {
                        cancelLoading();
                        photoAdapter = new PhotoGridAdapter(V2PhotoActivity.this,
                                xmSystem.xmGetCurAccount().getmUserId(), mediaList);
						Logger2.log("AAAAAEEEEE", "gvPhotoAdapter.getCount:"+photoAdapter.getCount());
                        photoGrid.setAdapter(photoAdapter);
                        photoAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

	/**
	 * Must run after mediaList is loaded, because it builds the grid adapter over that list.
	 */
	private void registerAlarmReceiver() {
		setBarTitleText("");
		titleActionText = (AutoFitTextView) findAndBindClick(R.id.btn_common_title_next);
		findAndBindClick(R.id.btn_bar_back);
		titleActionText.setVisibility(View.VISIBLE);
		titleActionText.setText(R.string.select);
		
		photoGrid = (GridView) findViewById(R.id.gridview_photo);

		deleteButton = (TextView) findViewById(R.id.tv_photo_delete);
		checkAllButton = (TextView) findViewById(R.id.tv_photo_checkall);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With nothing selected no confirmation dialog is shown.
				if (selectedItems == null || selectedItems.size() <= 0) {
					return;
				}
				confirmDialog = createConfirmDialog(R.string.reminder,
						R.string.are_you_sure_you_want_to_delete_these_items, null, null,
						new InfoDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								deleteSelectedMedia();
							}
						}, null);
				confirmDialog.show();
			}
		});

		checkAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A partial selection is cleared first so toggling every item ends with all
				// selected; e.g. with 2 of 5 selected, toggling without clearing would leave only
				// the other 3 selected.
				if (allSelected) {
					if (selectedItems.size() < mediaList.size()
							&& selectedItems.size() > 0) {
						selectedItems.clear();
						photoAdapter.clearSelection();
					}
					for (int i = 0; i < mediaList.size(); i++) {
						toggleItemSelected(mediaList.get(i));
						photoAdapter.setSelectMode(2);
					}
					allSelected = false;
					checkAllButton.setText(R.string.inverse);
				} else {
					for (int i = 0; i < mediaList.size(); i++) {
						toggleItemSelected(mediaList.get(i));
						photoAdapter.setSelectMode(1);
					}
					allSelected = true;
					checkAllButton.setText(R.string.select_all);
				}
				
				// The title shows the count between two strings, e.g. 3 selected gives the
				// "choosed" text, then 3, then the "pieces" text.
				if(selectedItems.size() == 0){
					setBarTitleText("");
				}else{
					String selectStringBarTitle = getUiContext().getString(R.string.choosed)+
							selectedItems.size()+
							getUiContext().getString(R.string.pieces);
					setBarTitleText(selectStringBarTitle);
				}
			}
		});

		// The adapter needs the current account's user id, so without an account the activity
		// closes.
		if(xmSystem.xmGetCurAccount() == null){
			finish();
			return;
		}
		if (mediaList != null) {
			photoAdapter = new PhotoGridAdapter(V2PhotoActivity.this,
					xmSystem.xmGetCurAccount().getmUserId(), mediaList);
		}

		photoGrid.setAdapter(photoAdapter);

		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside edit mode a tap opens the viewer with the day and position, unless the
				// file is gone; request code 100 is handled in onActivityResult.
				if (!editMode) {
					File file = new File(photoAdapter.getMediaItem(position).getPath());
					if (!file.exists()) {
						ToastUtils.showShort(V2PhotoActivity.this,
								R.string.file_notexit);
						return;
					}
					Intent intent = new Intent(V2PhotoActivity.this, MediaShowActivity.class);
					Bundle bun = new Bundle();
					bun.putString("media_day", mediaDay);
					bun.putInt("media_position", position);
					intent.putExtras(bun);
					startActivityForResult(intent, 100);
					applyEnterAnim();
				} else {
					MediaItem item = (MediaItem) parent.getAdapter().getItem(
							position);
					toggleItemSelected(item);
					photoAdapter.setSelectMode(2);
					if(selectedItems.size() == 0){
						setBarTitleText("");
					}else{
						setBarTitleText(getUiContext().getString(R.string.select)+
								selectedItems.size()+
								getUiContext().getString(R.string.pieces));
					}
					
					// The check-all label follows whether every item is now selected, so the next
					// press does the opposite.
					if (selectedItems.size() != mediaList.size()) {
						allSelected = true;
						checkAllButton.setText(R.string.select_all);
					} else {
						allSelected = false;
						checkAllButton.setText(R.string.inverse);
					}
				}

			}
		});
	}

    /**
     * For an item still in mediaList, deletes its file, removes the matching video row by path,
     * asks the media scanner to rescan that path and drops the item from the list; items not in
     * the list are skipped.
     */
    private void registerErrorCallback(MediaItem item) {
		boolean contains = mediaList.contains(item);
		if(contains) {
			File file = new File(item.getPath());
			file.delete();
			getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					"_data=?",
					new String[] { item.getPath() });
			Intent mediaScanIntent = new Intent(
					android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = new File(item.getPath());
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
			mediaList.remove(item);
			mediaChanged = true;
		}
    }
	
    /**
     * Sends the remaining list and the day under the "delete_media" action so that receivers can
     * update.
     */
    private void broadcastDeleteMedia(String day){
    	Intent intent = new Intent("delete_media");
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("delete_media_array", mediaList);
    	bundle.putString("delete_media_day", day);
    	intent.putExtras(bundle);
    	sendBroadcast(intent);
    }
    
	/**
	 * Replaces mediaList with the monitor's list for mediaDay, dropping entries whose file no
	 * longer exists and setting each item's selected flag from filePlayCtrl's security type;
	 * filePlayCtrl must be set before this runs.
	 */
	private void cancelLoading() {
		MediaItem item = null;
		Logger2.log("AAAAAEEEEE", "mMediaList.size():"+mediaList.size());
		mediaList = new ArrayList<MediaItem>();
		mediaList = mediaMonitor.getMediaByDay(mediaDay);
		int i = 0;
		if (mediaList != null && mediaList.size() > 0) {
			for (i = 0; i < mediaList.size(); i++) {
				item = mediaList.get(i);
				File file = new File(item.getPath());
				if(!file.exists()){
					mediaList.remove(i);
                    // Stepping back after a removal keeps the loop from skipping the element that
                    // shifted into index i.
                    i--;
                    continue;
				}
				// flag files that have a security type set
				int secType = filePlayCtrl.getFileSecurityType(
						item.getPath());
				if(secType != 0){
					item.setSelected(true);
				}else{
					item.setSelected(false);
				}
			}
		}
		if(mediaList != null){
			Logger2.log("AAAAAEEEEE", "mMediaList.size2():"+mediaList.size());
		}
	}

	private void toggleItemSelected(MediaItem item) {
		if (item != null) {
			if (selectedItems.contains(item)) {
				selectedItems.remove(item);
			} else {
				selectedItems.add(item);
			}
			photoAdapter.toggleSelection(item);
		}
	}

	/**
	 * File removal runs off the UI thread behind a loading overlay that cannot be cancelled; the
	 * UI reset is posted back through handler.
	 */
	private void deleteSelectedMedia() {
		showLoadingWithoutCancel();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for (i = 0; i < selectedItems.size(); i++) {
					registerErrorCallback(selectedItems.get(i));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						setBarTitleText("");
						// Called while in edit mode, this leaves edit mode and clears the
						// selection.
						toggleEditMode();
					}
				});
				broadcastDeleteMedia(mediaDay);
				// Once the day has no items left, the activity closes.
				if (mediaList.size() <= 0) {
					finish();
					applyExitAnim();
				}
				hideLoading();
			}
		}).start();
	}

	/**
	 * Entering edit mode shrinks the grid by the check-all bar's height, e.g. 1200 px minus 120 px
	 * gives 1080 px, so the bottom buttons stay visible. Leaving restores full size and clears the
	 * selection. Setting the adapter again redraws every cell.
	 */
	private void toggleEditMode() {
		if (!editMode) {
			shrinkGridForEdit();
			photoAdapter.setSelectMode(1);
			editMode = true;
			titleActionText.setText(R.string.cancel);
			deleteButton.setVisibility(View.VISIBLE);
			checkAllButton.setVisibility(View.VISIBLE);
		} else {
			restoreGridLayout();
			selectedItems.clear();
			photoAdapter.clearSelection();
			setBarTitleText("");
			photoAdapter.setSelectMode(0);
			editMode = false;
			titleActionText.setText(R.string.select);
			deleteButton.setVisibility(View.GONE);
			checkAllButton.setVisibility(View.GONE);
			for (int i = 0; i < selectedItems.size(); i++) {
				toggleItemSelected(selectedItems.get(i));
			}
		}
		photoGrid.setAdapter(photoAdapter);
	}

	private void shrinkGridForEdit() {
		ViewGroup.LayoutParams lp = photoGrid.getLayoutParams();
		lp.height = photoGrid.getHeight() - checkAllButton.getHeight();
		photoGrid.setLayoutParams(lp);
	}

	private void restoreGridLayout() {
		// -1 is MATCH_PARENT, so both width and height fill the parent again.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
		photoGrid.setLayoutParams(params);
	}

	@Override
	protected void onViewClick(int id) {
		switch (id) {
			case R.id.btn_bar_back:
				finish();
				applyExitAnim();
				break;
			case R.id.btn_common_title_next:
				toggleEditMode();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
			// After returning from the viewer, the activity closes if the monitor has no items
			// left for this day.
			if((mediaMonitor.getMediaByDay(mediaDay)==null)||(mediaMonitor.getMediaByDay(mediaDay).size() <= 0)){
				finish();
				applyExitAnim();
				return;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_v2_photo);
		// The account is checked before anything reads its user id.
		if(xmSystem.xmGetCurAccount() == null){
			finish();
			return;
		}
		Intent intent = getIntent();
		mediaDay = intent.getStringExtra("media_day");
		filePlayCtrl = xmSystem.xmGetFilePlayController();
		mediaMonitor = (MediaMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
		if(mediaMonitor != null){
			mediaMonitor.addObserver(mediaObserver);
			// The observer is registered before the first load, so later monitor changes also
			// rebuild the grid.
			mediaList = mediaMonitor.getMediaByDay(mediaDay);
			cancelLoading();
		}
		registerAlarmReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mediaMonitor != null){
			mediaMonitor.deleteObserver(mediaObserver);
		}
	}
}
