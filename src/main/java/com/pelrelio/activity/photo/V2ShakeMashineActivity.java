/*
 * Runs a panorama capture on a camera: it starts a PTZ sweep through the platform controller, then
 * fills a fixed grid of 15, 30 or 45 tiles with thumbnails as sub-pictures arrive. The inner
 * listener receives the controller's callbacks, moves their work onto the handler and advances
 * `currentIndex` and the progress bar. When the union picture is ready, it is copied to the
 * capture folder and announced, and a dismiss animation opens the result page. Password dialogs
 * answer security events, and error dialogs either resume from the failed step or stop. Every exit
 * path first stops a running PTZ before finishing.
 */
package com.pelrelio.activity.photo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.LanDeviceMonitor;
import com.pelrelio.monitor.MediaMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.FileAppender;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.dialog.KeyDialog;
import com.pelrelio.widget.img.AreaSetButton;
import com.pelrelio.widget.img.zoom.ImageZoomer;
import com.pelrelio.widget.progressbar.PwLandProgressBar;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPtzMode;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.OnPTZProcessListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.GalleryUtil;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class V2ShakeMashineActivity extends BaseActivity implements View.OnClickListener {
    private GridView gridView;
    private PwLandProgressBar progressBar;
    private AreaSetButton realTimeButton;
    private RelativeLayout titleLayout;
    private RelativeLayout picLayout;
    /**
     * Adapter and list share the same `PhotoItem` objects, so callbacks change items in place and
     * then only need `notifyDataSetChanged`.
     */
    private PhotoGridAdapter2 photoAdapter;
    private List<PhotoItem> photoItems;
    /**
     * Slot of the next tile to fill; it also counts the sub-pictures received so far and drives
     * the progress bar.
     */
    private int currentIndex = 0;
    private int cameraId;
    private int shakeType;
    private boolean chooseWdr;
    /**
     * Pixel width of one grid column, worked out once after the first layout pass; 0 until then.
     */
    private int itemWidth = 0;

    /**
     * Path of the union picture handed over by `onUnionOver`; it is null before that and is also
     * forwarded to the next pages.
     */
    private String picPath;
    private ImageZoomer mosaicEffect;
    private ImageView mosaicImage;
    private IXmPTZPlayCtrl ptzPlayController;
    private InfoDialog progressErrorDialog;
    private InfoDialog errorRetryDialog;

    private String tag = "V2ShakeMashineActivity";
    /**
     * Tile counts for union types 101, 102 and 103; each also becomes the progress bar maximum.
     */
    private int smallPtzCount = 15;
    private int midPtzCount = 30;
    private int largePtzCount = 45;

    /**
     * True after the user chose to continue past an error step; a new sub-picture resets it, so
     * only a second failure without progress gets the exit-only dialog.
     */
    private boolean retryingAfterError = false;
    private InfoDialog securityDialog;
    /**
     * Makes the first PTZ callback, either an error or a position, hide the startup loading dialog
     * exactly once.
     */
    private boolean ptzStarted = false;
    private PtzCallbackListener ptzListener = new PtzCallbackListener();

    /**
     * Picks the PTZ mode from `shakeType` (101 small, 102 mid, 103 large) and starts the sweep,
     * with a working file `<cameraId>.jpg` in the camera's cache folder. Any other type leaves
     * `isSuc` false, so the error path runs.
     */
    private void startPtz(){
        if (ptzPlayController!=null){
            XmAccount xmAccount=xmSystem.xmGetCurAccount();
            if (xmAccount!=null){
                boolean isSuc=false;
                String path=CacheDirUtil.getCameraDir(xmAccount.getmUsername(),cameraId)+File.separator+cameraId+".jpg";

                switch (shakeType){
                    case 101:
                        if(chooseWdr) {
                            isSuc=ptzPlayController.startPTZ(cameraId,path, XmPtzMode.SmallPtz,true);
                        }else {
                            isSuc=ptzPlayController.startPTZ(cameraId,path, XmPtzMode.SmallPtz,false);
                            }

                        break;
                    case 102:
                        if(chooseWdr) {
                            isSuc=ptzPlayController.startPTZ(cameraId,path, XmPtzMode.MidPtz, true);
                        }else{
                            isSuc=ptzPlayController.startPTZ(cameraId,path, XmPtzMode.MidPtz, false);
                       }
                        break;
                    case 103:
                        if(chooseWdr) {
                            isSuc=ptzPlayController.startPTZ(cameraId,path, XmPtzMode.LargePtz,true);
                        }else {
                            isSuc=ptzPlayController.startPTZ(cameraId,path, XmPtzMode.LargePtz,false);
                       }
                        break;
                    default:
                        break;
                }
                // On a failed start, the platform's last error is reported and the activity is
                // asked to finish.
                if (!isSuc){
                    XmErrInfo err=xmSystem.xmGetErrInfo();
                    handleError(err.errId, err.errCode);
                    finish();
                }
                // The loading dialog stays up until the first callback; pressing back while a PTZ
                // runs stops it and closes the page only after the stop succeeds. When no PTZ is
                // running, this handler does nothing.
                showLoadingDialog(new KeyDialog.OnBackKeyListener() {
                    @Override
                    public void onBackKey(KeyDialog dialog) {
                        if (ptzPlayController.isPTZPlaying()){
                            ptzPlayController.stopPTZ(new OnXmSimpleListener() {
                                @Override
                                public void onErr(XmErrInfo xmErrInfo) {
                                    V2ShakeMashineActivity.this.hideLoading();
                                }

                                @Override
                                public void onSuc() {
                                    V2ShakeMashineActivity.this.hideLoading();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                            applyExitAnim();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        }
    }


    /**
     * Turning to landscape replaces this page with the union picture page, whatever stage the
     * capture is in.
     */
    private void handleOrientationChange(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            openUnionPicPage();
            setFullScreen(false);
        }
    }

    /**
     * Receives progress from the PTZ controller. Each UI change is posted to `handler` rather than
     * made here directly, except the loading-dialog calls.
     */
    private class PtzCallbackListener implements OnPTZProcessListener{

        @Override
        public void onPTZError(final XmErrInfo xmErrInfo) {
            if (!ptzStarted){
                ptzStarted = true;
                hideLoading();
            }
            handleError(xmErrInfo.errId, xmErrInfo.errCode);
            // Only error code 500008 gets the grid reset and the choice dialog; other errors are
            // only passed to `handleError`.
            if (xmErrInfo.errCode==500008L){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photoAdapter.stopLoadingAnim();
                        // The tile being filled goes back to position 0, so its moving indicator
                        // starts over when the step is resumed.
                        PhotoItem photoItem = photoItems.get(currentIndex);
                        photoItem.setPosition(0);
                        photoItems.set(currentIndex, photoItem);
                        if (!retryingAfterError){
                            showProgressErrorDialog();
                        }else{
                            showErrorRetryDialog();
                        }
                    }
                });
            }
        }

        /**
         * Stores the reported position on the tile now being filled and marks it moving. The
         * bounds check skips reports that come after the last slot is already taken.
         */
        @Override
        public void onGetPTZPos(final int position) {
            if (!ptzStarted) {
                ptzStarted = true;
                hideLoading();
            }
            if (currentIndex < photoItems.size()){
                final PhotoItem photoItem = photoItems.get(currentIndex);
                photoItem.setPosition(position);
                photoItem.setMoving(true);
                photoItems.set(currentIndex,photoItem);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photoAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Copies the union picture into the user's capture folder as `<cameraId>ptz.jpg`,
         * replacing any earlier copy, and then tells listeners and the gallery about it.
         */
        private void saveAndBroadcastPicture(){
            String m= CacheDirUtil.getCaptureDir(xmSystem.xmGetCurAccount().getmUsername()) +File.separator+cameraId+"ptz.jpg";
            MediaMonitor mediaMonitor = (MediaMonitor) MonitorFactory
                    .getMonitor("TAG_Media_MONITOR");
            // The old file, its MediaStore row and the media monitor entry are all removed before
            // the new content is written, so no stale entry points at the replaced file.
            deleteAndRescanFile(m);
            if (mediaMonitor != null){
                mediaMonitor.removeMedia(m);
            }
            // Arguments are source then target: the union picture at `picPath` goes to the capture
            // path `m`.
            FileAppender.appendFile(picPath,m);
            Intent intent = new Intent("com.SIGHTLIGHT.new_capture");
            intent.putExtra("camera_capture_path", m);
            sendBroadcast(intent);
            GalleryUtil.addToGallery(getUiContext(), m);
        }

        /**
         * Deletes the file, removes the matching `_data` row from the external video table, and
         * asks the media scanner to rescan the path.
         */
        private void deleteAndRescanFile(String path){
            new File(path).delete();
            V2ShakeMashineActivity.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "_data=?",new String[]{path});
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            sendBroadcast(intent);
        }

        /**
         * Called once the sub-pictures have been joined. Device monitors are notified, the result
         * is saved, and the dismiss animation then leads to the result page.
         */
        @Override
        public void onUnionOver(final String path) {
            Logger2.info("AAAAA","===onUnionOver===");
            hideLoading();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The monitor found under this key may be either implementation; each has its
                    // own `notifyDevicesChanged`, and a monitor of any other type is not notified.
                    DeviceMonitor deviceMonitor = (DeviceMonitor) MonitorFactory
                            .getMonitor("TAG_DEV_MONITOR");
                    if (deviceMonitor instanceof DeviceMonitor2) {
                        ((DeviceMonitor2) deviceMonitor).notifyDevicesChanged();
                    }else if (deviceMonitor instanceof LanDeviceMonitor){
                        ((LanDeviceMonitor) deviceMonitor).notifyDevicesChanged();
                    }
                    picPath = path;
                    // The `finally` block makes the dismiss animation, and so the move to the
                    // result page, happen even when saving the copy throws.
                    try{
                        saveAndBroadcastPicture();
                    }catch (Exception e){
                        // saving the copy is best effort; the animation still runs
                    }finally {
                        startDismissAnimation();
                    }
                }
            });


        }

        /**
         * Only the bitmap is used; `jpgData` is ignored. The reset of `retryingAfterError` happens
         * at once, while the tile update is posted.
         */
        @Override
        public void onGetPTZSubPicture(final Bitmap bitmap, byte[] jpgData) {
            retryingAfterError = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the newest filled tile keeps its highlight; every earlier slot is
                    // cleared first.
                    for (int i = 0; i < currentIndex; i++) {
                        PhotoItem item = photoItems.get(i);
                        item.setNewest(false);
                    }
                    Matrix matrix = new Matrix();
                    // Scaling to 100 pixels wide keeps the aspect ratio: a 1920x1080 frame gets
                    // scale 0.052 and becomes about 100x56.
                    float scale = 100f / bitmap.getWidth();
                    matrix.preScale(scale, scale);
                    Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                                    .getWidth(), bitmap.getHeight(), matrix,
                            true);
                    BitmapDrawable drawable = new BitmapDrawable(V2ShakeMashineActivity.this.getResources(), mBitmap);
                    PhotoItem photoItem = new PhotoItem();
                    photoItem.setDrawable(drawable);
                    photoItem.setHasPicture(true);
                    photoItem.setNewest(true);
                    photoItem.setMoving(false);
                    // A fresh item replaces the placeholder at the current slot, which clears its
                    // position and moving state. The slot index then moves on, so the progress bar
                    // reads 15 of 15 after the last small-type picture.
                    photoItems.set(currentIndex, photoItem);
                    currentIndex++;
                    photoAdapter.notifyDataSetChanged();
                    progressBar.setProgress(currentIndex);
                }
            });
        }

        /**
         * After the last sub-picture the joining step runs with a loading dialog that cannot be
         * cancelled, until `onUnionOver` hides it.
         */
        @Override
        public void onPictureFetchOver() {
            showLoadingWithoutCancel();
        }


        /**
         * Security events are passed on to the UI thread, where the shared password dialog is
         * built and shown.
         */
        @Override
        public void onSecurityEventCb(final XmSecurityEvent xmSecurityEvent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSecurityEvent(xmSecurityEvent);
               }
            });

        }
    }

    /**
     * Builds the password dialog on first use; cancelling it stops the PTZ and closes the page.
     */
    private void handleSecurityEvent(final XmSecurityEvent xmSecurityEvent) {
        if (securityDialog == null) {
            securityDialog = new InfoDialog(V2ShakeMashineActivity.this
                   .getUiContext());
           securityDialog.setCancelable(false);
           securityDialog.setTitleText(R.string.device_encryption_enter_psw);
           securityDialog.setPasswordMode(true);
           securityDialog.setCancelButton(R.string.cancel, new
                   InfoDialog.CancelListener() {
                @Override
               public void onCancel() {
                    stopPtzAndFinish();
                }
            });
       }
       // The dialog is built once and reused. An event arriving while it is showing leaves it as
       // it is, unless it is of type 0, which closes it; type 0 does nothing to a hidden dialog.
       if (securityDialog.isShowing() !=
               (xmSecurityEvent.getmEventType() == 0)) {
            return;
        }
        // The input field is emptied before each new prompt, so text from an earlier attempt is
        // not reused.
        securityDialog.clearInputText();
       switch (xmSecurityEvent.getmEventType()) {
            case 0:
                if (securityDialog.isShowing()) {
                    securityDialog.dismiss();
               }
                break;
           case 1:
            case 2:
                // Types 1 and 2 send the typed password together with `cameraId` through
                // `setRealPlayOwnerAccount`; types 3 and 4 send it alone through
                // `setRealPlaySecurityPsw`.
                securityDialog.setInput(true, R.string.play_file_default_psw_err);
                securityDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        String sPsw = securityDialog
                                .getInputText();
                        // A password that fails `isPasswordValid` is not sent; a toast appears and
                        // the dialog stays open.
                        if (StringUtil.isPasswordValid(sPsw)) {
                            if (ptzPlayController != null) {
                                ptzPlayController
                                        .setRealPlayOwnerAccount(cameraId, sPsw);
                            }
                            securityDialog.dismiss();
                        } else {
                            ToastUtils.showShort(V2ShakeMashineActivity.this,
                                    R.string.psw_format_error);
                        }
                    }
                });
                break;
           // Types 3 and 4 differ only in the prompt text they show.
           case 3:
                Logger2.info("AAAAACCCCC", "EventSecurityNeedCustomPsw");
                securityDialog.setInput(true,
                        R.string.device_encryption_enter_psw);
                securityDialog.setPasswordMode(true);
                securityDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        String sPsw = securityDialog
                                .getInputText();
                        if (StringUtil.isPasswordValid(sPsw)) {
                            if (ptzPlayController != null) {
                            ptzPlayController.setRealPlaySecurityPsw(sPsw);
                       }
                            securityDialog.dismiss();
                        } else {
                            ToastUtils.showShort(V2ShakeMashineActivity.this
                                            ,
                                    R.string.psw_format_error);
                        }
                    }
                });
                break;
            case 4 :{
                securityDialog.setInput(true,
                        R.string.incorrect_password);
                securityDialog.setPasswordMode(true);
                securityDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String sPsw = securityDialog.getInputText();
                        if (StringUtil.isPasswordValid(sPsw)) {
                            if (ptzPlayController != null) {
                                ptzPlayController.setRealPlaySecurityPsw(sPsw);
                            }
                            securityDialog.dismiss();
                        } else {
                            ToastUtils.showShort(V2ShakeMashineActivity.this
                                    , R.string.psw_format_error);
                        }
                    }
                });break;
            }
            // Any other event type sets no OK button, yet the dialog is still shown below.
            default:
                break;
       }
        // Reached for every type, including 0, so a dialog type 0 just dismissed is shown again
        // here.
        securityDialog.show();
       }

    /**
     * Sets up the title bar, the buttons and the grid, then fills the grid with white placeholders
     * sized by `shakeType`; for an unknown type the grid stays empty.
     */
    private void initViews() {
        setBarTitle(R.string.union_style_choolse);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.goto_play);
        findAndBindClick(R.id.show_back_btn);
        titleLayout= (RelativeLayout) findViewById(R.id.maintitle);
        gridView = (GridView) findViewById(R.id.grid_img);
        progressBar = (PwLandProgressBar) findViewById(R.id.progress);
        realTimeButton = (AreaSetButton) findViewById(R.id.goto_play);
        realTimeButton.setText(getResources().getString(R.string.realTime));
        picLayout = (RelativeLayout) findViewById(R.id.show_pic_layout);
        photoItems = new ArrayList<>();
        // One `ColorDrawable` instance is shared by every placeholder tile.
        Drawable drawable = new ColorDrawable(getResources().getColor(R.color.color_white));
        switch (shakeType){
            case 101:
                fillPlaceholders(drawable, smallPtzCount);
                progressBar.setMax(smallPtzCount);
                gridView.setNumColumns(3);
                break;
            case 102:
                fillPlaceholders(drawable, midPtzCount);
                progressBar.setMax(midPtzCount);
                gridView.setNumColumns(3);
                break;
            case 103:
                fillPlaceholders(drawable, largePtzCount);
                progressBar.setMax(largePtzCount);
                gridView.setNumColumns(3);
                break;
            default:
                break;
        }
        mosaicImage= (ImageView) findViewById(R.id.play_mosaic_pic);
        photoAdapter = new PhotoGridAdapter2(this,(ArrayList) photoItems);
        gridView.setAdapter(photoAdapter);
        // Column width needs the measured grid width, so it is worked out on the first global
        // layout. For example, a 1080 px grid with 12 px spacing gives (1080 - 24) / 3 = 352 px.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int spaceSize = getResources().getDimensionPixelOffset(R.dimen.space_size);
                int width = gridView.getWidth();
                itemWidth = (width -  (2 * spaceSize)) / 3;
                gridView.setHorizontalSpacing(spaceSize);
                gridView.setVerticalSpacing(spaceSize);
                photoAdapter.setItemWidth(itemWidth);
                // The listener removes itself, so spacing and item width are set only once.
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Appends `count` empty placeholders; a count of 0 or less adds none.
     */
    private void fillPlaceholders(Drawable drawable,int count){
        int i = 0;
        for (;i < count;i++){
            PhotoItem item = new PhotoItem();
            item.setDrawable(drawable);
            item.setHasPicture(false);
            item.setNewest(false);
             photoItems.add(item);
        }
    }


    /**
     * Opens the union picture page with the camera id, this class as origin, the picture path and
     * the incoming `isFromAddFinish` flag, then closes this page.
     */
    private void openUnionPicPage() {
        Intent intent = new Intent(V2ShakeMashineActivity.this,ShowUnionPicActivity.class);
        intent.putExtra("device_camera_id",cameraId);
        intent.putExtra("FromID", V2ShakeMashineActivity.class.getName());
        intent.putExtra("FromPath",picPath);
        intent.putExtra("isFromAddFinish",getIntent().getBooleanExtra("isFromAddFinish",false));
        startActivity(intent);
        finish();
        applyExitAnim();
    }

    /**
     * Fades the grid out with a decelerating interpolator; the result page opens only when the
     * animation ends.
     */
    private void startDismissAnimation(){
        Animation dismissAmin = AnimationUtils.loadAnimation(V2ShakeMashineActivity.this,R.anim.anim_dismiss);
        AnimationSet setIn = new AnimationSet(true);
        setIn.setInterpolator(new DecelerateInterpolator(2));
        setIn.addAnimation(dismissAmin);
        setIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // At the start of the animation, the union picture is decoded from `picPath` into
                // the mosaic view and made zoomable up to 8x.
                Bitmap union_bitmap = BitmapFactory.decodeFile(picPath);
                Drawable drawableUnion = new BitmapDrawable(getResources(),union_bitmap);
                mosaicImage.setImageDrawable(drawableUnion);
                mosaicEffect = new ImageZoomer(mosaicImage);
                mosaicEffect.setMaxScale(8.0f);
                mosaicEffect.update();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openUnionPicPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        gridView.startAnimation(setIn);
    }

    /**
     * Dialog shown for the first failure: "continue" restarts the tile animation and resumes the
     * controller at the failed step, while the other button stops and closes the page.
     */
    private void showProgressErrorDialog() {
        if (progressErrorDialog == null){
            progressErrorDialog = new InfoDialog(this);
            progressErrorDialog.setContentText(R.string.joint_pic_progress_err);
            progressErrorDialog.setCancelable(false);
            progressErrorDialog.setOkButton(R.string.still_contine,new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (ptzPlayController != null){
                        // Set before resuming, so a failure before the next sub-picture arrives
                        // leads to the exit-only dialog.
                        retryingAfterError = true;
                        photoAdapter.startLoadingAnim();
                        ptzPlayController.contineAtLastErrorStep();
                    }
                }
            });
            progressErrorDialog.setCancelButton(R.string.try_at_next_time, new InfoDialog.CancelListener() {
                @Override
                public void onCancel() {
                    stopPtzAndFinish();
                }
            });
        }
        progressErrorDialog.show();
    }

    /**
     * Dialog shown for a repeat failure before progress: it has no cancel button, and its only
     * action stops the PTZ and closes the page.
     */
    private void showErrorRetryDialog(){
        if (errorRetryDialog == null){
            errorRetryDialog = new InfoDialog(this);
            errorRetryDialog.setContentText(R.string.joint_pic_progress_err);
            errorRetryDialog.setCancelable(false);
            errorRetryDialog.hideCancelButton();
            errorRetryDialog.setOkButton(R.string.try_at_next_time, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    stopPtzAndFinish();
                }
            });
        }
        errorRetryDialog.show();
    }

    /**
     * Common exit for the back buttons and the dialogs. A running PTZ is stopped first and the
     * page closes only on success; if the stop fails, the loading dialog hides and the page stays
     * open.
     */
    private void stopPtzAndFinish(){
        if (ptzPlayController.isPTZPlaying()){
            showLoadingWithoutCancel();
            photoAdapter.stopLoadingAnim();
            ptzPlayController.stopPTZ(new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    V2ShakeMashineActivity.this.hideLoading();
                }

                @Override
                public void onSuc() {
                    V2ShakeMashineActivity.this.hideLoading();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            applyExitAnim();
                        }
                    });
                }
            });
        }else {
            // With no PTZ running, finishing is still posted to the handler rather than done
            // directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                    applyExitAnim();
                }
            });
        }
    }

    /**
     * Opens live play for this camera, passing `cameraId` as `ID` and the union path, and closes
     * this page without stopping the PTZ first; `onDestroy` stops it later.
     */
    private void openDevicePlay(){
        Intent intent = new Intent(V2ShakeMashineActivity.this,V2DevicePlayActivity.class);
        intent.putExtra("ID",cameraId);
        intent.putExtra("FromID", V2ShakeMashineActivity.class.getName());
        intent.putExtra("FromPath",picPath);
        startActivity(intent);
        finish();
        applyExitAnim();
    }

    /**
     * The live-play button leaves at once, while both back buttons go through the PTZ stop.
     */
    @Override
    protected void onViewClick(int viewId) {
        switch (viewId){
            case R.id.goto_play:
                openDevicePlay();
                break;
            case R.id.btn_bar_back:
                stopPtzAndFinish();
                break;
            case R.id.show_back_btn:
                stopPtzAndFinish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the activity by itself. With a running PTZ
        // it closes only after the stop succeeds; otherwise it closes at once.
        if (ptzPlayController.isPTZPlaying()){
            showLoadingWithoutCancel();
            ptzPlayController.stopPTZ(new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    V2ShakeMashineActivity.this.hideLoading();
                }

                @Override
                public void onSuc() {
                    V2ShakeMashineActivity.this.hideLoading();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            applyExitAnim();
                        }
                    });
                }
            });
        }else {
            finish();
            applyExitAnim();
        }
    }

    /**
     * The orientation check runs before the superclass handles the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        handleOrientationChange(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Without a current account the page closes. Otherwise the listener is registered, the intent
     * extras are read, the views are built and the PTZ is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_shake_mashine);
        if ( xmSystem.xmGetCurAccount() == null){
            finish();
        }else{
            ptzPlayController = xmSystem.xmGetPTZPlayController();
            ptzPlayController.registerOnPTZProcessListener(ptzListener);
            // A missing camera id or union type defaults to 0; type 0 matches no case, so the grid
            // stays empty and `startPtz` takes its failure path.
            cameraId = getIntent().getIntExtra("device_camera_id", 0);
            shakeType = getIntent().getIntExtra("shakemashine_union_type", 0);
            chooseWdr=getIntent().getBooleanExtra("shakemashine_choose_wdr", false);
            // WDR is always enabled, whatever the intent asked for
            chooseWdr=true;
            // Views must exist before `startPtz`, because its callbacks use the adapter, the item
            // list and the progress bar.
            initViews();
            XmAccount xmAccount=xmSystem.xmGetCurAccount();
            if (xmAccount!=null){
                // The sub-picture folder is set for the current user before the sweep starts.
                ptzPlayController.setPtzSubPicSavePath(CacheDirUtil.getPtzSubPicDir(xmAccount.getmUsername()));
                startPtz();
                keepScreenOn();
            }else {
                finish();
            }
        }
    }

    /**
     * Stops a PTZ that is still running without waiting for the result, then unregisters the
     * listener so no further callbacks reach this closed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ptzPlayController != null){
            if (ptzPlayController.isPTZPlaying()){
                showLoadingWithoutCancel();
                ptzPlayController.stopPTZ(new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {

                    }

                    @Override
                    public void onSuc() {
                        V2ShakeMashineActivity.this.hideLoading();
                    }
                });
            }
            if (ptzListener != null){
                ptzPlayController.unregisterOnPTZProcessListener(ptzListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
