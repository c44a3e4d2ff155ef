/*
 * Shows one photo or video from a list of media items, and lets the user page through the list by
 * horizontal swipes, share or delete the current file, unlock password-protected files and convert
 * files that need conversion. onCreate picks the list, either from saved state or from the media
 * monitor, along with the current path. registerAlarmReceiver then builds the views, and
 * loadCurrentMedia followed by refreshPlayback chooses showSecureFile for video paths or showPhoto
 * for image paths. The play controller reports playback, decryption and password events through
 * FileReadReceiver and JpgDecodedReceiver, which post their work to uiHandler before touching
 * views. Flags such as paused, pausedForPassword, jpgDecodeFailed and securityPrompted carry state
 * between those callbacks and the click handlers.
 */
package com.pelrelio.activity.photo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.login.V2SpalshActivity;
import com.pelrelio.base.AppConstants;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.MediaItem;
import com.pelrelio.monitor.MediaMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.ShareUtil;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.myutil.image.LoadPolicy;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.widget.HighLight.HighLight;
import com.pelrelio.widget.ImageButton.XmImageButton;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.myScrollView.PwScrollView;
import com.pelrelio.widget.progressbar.PwLandProgressBar;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.OnImagePlayListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.BitmapUtil;
import com.nordaren.utils.ScreenUtil;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fields and helpers such as xmSystem, sharedPreferences, findAndBindClick, setBarTitleText and
 * the loading-dialog calls are not declared here and come from BaseActivity.
 */
public class MediaShowActivity extends BaseActivity {
    /*是否暂停*/
    private boolean paused = false;
    /*是否启用去黑边*/
    private boolean screenBandEnabled = true;

    /**
     * Handles a tap on the centred play button. Image paths go to playJpg and video paths go to
     * playFile, and a negative handle from either call is treated as failure. A non-negative
     * handle is stored so that the matching stopJpg or stopFile call can end that playback later.
     */
    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (StringUtil.hasSuffix(mediaPath, AppConstants.IMAGE_TYPE)) {
                playButton.setVisibility(View.INVISIBLE);
                playProgressBar.setProgress(0);
                /*图片预览不需要截图，置为不可见*/
                mediaView.setVisibility(View.GONE);

                // playJpg renders into glView. jpgPlayHandle is replaced only when the returned
                // handle is zero or greater.
                int handle = playController.playJpg(glView, mediaPath);
                if (handle < 0) {
                    /*播放失败时直接显示图片*/
                    resetPlayerView();
                    mediaView.setVisibility(View.VISIBLE);
                    mediaView.setImageBitmap(BitmapFactory.decodeFile(mediaPath));
                } else {
                    jpgPlayHandle = handle;
                }
            } else if (StringUtil.hasSuffix(mediaPath, AppConstants.VIDEO_TYPE)) {
                // For video, the control bar and the pause icon are set up before playFile
                // returns. Orientation is then unlocked so the user can rotate while the video
                // plays; onPlayFinished, showPlayError and resetPlayerView lock it back to
                // portrait.
                playControlLayout.setVisibility(View.VISIBLE);
                playProgressBar.setProgress(0);
                playButton.setVisibility(View.INVISIBLE);

                com.nordaren.utils.log.Logger2.debug("PLayVIew", "-onClick-playFile-- " + MediaShowActivity.this.hashCode());
                int handle = playController.playFile(glView, mediaPath);
                playControlButton.setImageResource(R.drawable.video_pause);
                playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                mediaView.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // On failure, resetPlayerView hides every overlay and relocks portrait, and
                // showPlayError then posts the error text.
                if (handle < 0) {
                    resetPlayerView();
                    showPlayError();
                } else {
                    filePlayHandle = handle;
                }
            }
        }
    }

    /*播放控制按钮*/
    private ImageButton playControlButton;
    /*播放按钮点击监听*/
    private PlayClickListener playClickListener = new PlayClickListener();


    /**
     * Receives file-read events from the controller and re-posts each one to uiHandler before
     * reading its type. The switch below therefore runs on the handler's thread, and most cases
     * post again before changing views.
     */
    private class FileReadReceiver implements OnXmFileReadListener {
        @Override
        public void onFileReadEvent(final XmFileReadEvent event) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Types 3 and 9 share the error path, 5 and 6 lead to the password-error page,
                    // and 7 and 8 lead to the password-prompt page. Any number not listed falls to
                    // default and is ignored.
                    switch (event.getmEventType()) {
                        // Type 0 restores playback after a password step. If a video plays while
                        // the password page is up, or if playback was paused for a password and no
                        // decryption runs, the page is hidden and glView and the control bar come
                        // back. Otherwise only the password page and the error text are hidden.
                        case 0:
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (playController.isFileplaying()
                                            && encryptionPswLayout.getVisibility() == View.VISIBLE) {
                                        playControlLayout.setVisibility(View.VISIBLE);
                                        errorText.setVisibility(View.GONE);
                                        encryptionPswLayout.setVisibility(View.GONE);
                                        glView.setVisibility(View.VISIBLE);
                                        errorText.setVisibility(View.GONE);
                                    } else if (pausedForPassword && !playController.isDecrypting()) {
                                        playControlLayout.setVisibility(View.VISIBLE);
                                        encryptionPswLayout.setVisibility(View.GONE);
                                        errorText.setVisibility(View.GONE);
                                        glView.setVisibility(View.VISIBLE);
                                        pausedForPassword = false;
                                    } else {
                                        errorText.setVisibility(View.GONE);
                                        encryptionPswLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                            break;
                        // Type 1 depends on play state. When nothing plays, the converted copy is
                        // finalised on a worker thread, because completeDecryption copies the
                        // whole file and builds a thumbnail. The loading dialog without cancel
                        // blocks the screen until showThumbnail runs back on uiHandler.
                        case 1:
                            if (!playController.isFileplaying()) {//非播放状态：解密结束
                                //显示加载框
                                showLoadingWithoutCancel();
                                //解码子线程
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //解码完成
                                        boolean decrypted = completeDecryption();

                                        // The result of completeDecryption is carried back to
                                        // uiHandler. When no thumbnail could be made,
                                        // showThumbnail(false) keeps mediaView hidden.
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //关闭加载框
                                                hideLoading();
                                                //显示图片
                                                showThumbnail(decrypted);
                                            }
                                        });
                                    }
                                }).start();
                                break;
                            }
                            // Reached only while a file plays. Image paths are left as they are,
                            // and other paths are returned to the play-button state by
                            // onPlayFinished.
                            if (!StringUtil.hasSuffix(mediaPath, AppConstants.IMAGE_TYPE)) {
                                onPlayFinished();
                            }
                            break;
                        case 2:
                            //更新进度
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    float curMs = event.getCurMs();
                                    float totalMs = event.getTotalMs();
                                    // Percent of playback done: for example, curMs 15000 of
                                    // totalMs 60000 gives 15 / 60 * 100 = 25, and Math.rint rounds
                                    // it before the int cast. If both values are 0, the float
                                    // division yields NaN, which the cast turns into 0.
                                    playProgressBar.setProgress((int) Math.rint(curMs / 1000 / (totalMs / 1000) * 100));
                                    totalSecondText.setText(event.getCurMs() / 1000 + "/" + event.getTotalMs() / 1000
                                            + "s");
                                }
                            });
                            break;
                        // Both type numbers show the same generic play-error text and hide the
                        // control bar.
                        case 3:
                        case 9:
                            showPlayError();
                            break;
                        case 4://解密进度
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    float curMs = event.getCurMs();
                                    float totalMs = event.getTotalMs();
                                    // Uses the same percent formula as type 2, applied to the
                                    // conversion bar. stopDecryption later reads this bar to
                                    // decide whether the partial output is kept.
                                    transProgressBar.setProgress((int) Math.rint(curMs / 1000 / (totalMs / 1000) * 100));
                                }
                            });
                            break;
                        case 5:
                        case 6:

                            // When the password page is already up, the event is dropped. A
                            // repeated lock event therefore neither pauses again nor rebinds the
                            // submit button and resets the hint.
                            if (encryptionPswLayout.getVisibility() == View.VISIBLE) {
                                break;
                            }

                            // While a video plays, it is paused behind the password-error page,
                            // and pausedForPassword is set so that submitPassword or a later type
                            // 0 event can bring it back. During a decryption run only the views
                            // are hidden. In any other state nothing changes.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //文件正在播放-暂停视图
                                    if (playController.isFileplaying()) {
                                        //显示密码错误页面
                                        showPasswordError(false, false);

                                        //隐藏播放控制栏
                                        playControlLayout.setVisibility(View.INVISIBLE);
                                        //隐藏播放视图
                                        glView.setVisibility(View.INVISIBLE);
                                        //暂停播放文件
                                        playController.pause();

                                        //标记为密码锁暂停
                                        pausedForPassword = true;
                                    } else if (playController.isDecrypting()) {
                                        //显示密码错误页面
                                        showPasswordError(false, false);

                                        //隐藏播放视图
                                        glView.setVisibility(View.INVISIBLE);
                                        //截图置不可见
                                        mediaView.setVisibility(View.GONE);
                                        //播放按钮置不可见
                                        playButton.setVisibility(View.GONE);
                                    }
                                }
                            });
                            break;
                        case 7:
                        case 8:

                            if (encryptionPswLayout.getVisibility() == View.VISIBLE) {
                                break;
                            }

                            // Same handling as types 5 and 6, but using the prompt page.
                            // isSecurity is false here, so submitting the password resumes a
                            // paused video instead of re-running showSecureFile.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //文件正在播放-暂停视图
                                    if (playController.isFileplaying()) {
                                        //显示密码预警页面
                                        showPasswordPrompt(false, false);
                                        //隐藏播放控制栏
                                        playControlLayout.setVisibility(View.INVISIBLE);
                                        //隐藏播放视图
                                        glView.setVisibility(View.INVISIBLE);
                                        //暂停当前播放
                                        playController.pause();

                                        //标记为密码锁暂停播放
                                        pausedForPassword = true;
                                    } else if (playController.isDecrypting()) {
                                        //显示密码预警页面
                                        showPasswordPrompt(false, false);
                                        //隐藏播放视图
                                        glView.setVisibility(View.INVISIBLE);
                                        //取消截图
                                        mediaView.setVisibility(View.GONE);
                                        //取消播放按钮
                                        playButton.setVisibility(View.GONE);
                                    }

                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns the screen to its idle state after a video ends. It stops the file by its stored
     * handle, clears the GL surface and shows the play button and thumbnail. It then re-runs
     * showSecureFile so a locked file asks for its password again, and locks portrait.
     */
    private void onPlayFinished() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playProgressBar.setProgress(0);
                com.nordaren.utils.log.Logger2.debug("PLayVIew", "-playFinish-stopFile-- " + hashCode());
                playController.stopFile(filePlayHandle);
                glView.clearScreen();
                playControlLayout.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playProgressBar.setProgress(0);
                switchModelButton.setVisibility(View.INVISIBLE);
                mediaView.setVisibility(View.VISIBLE);
                showSecureFile();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    /**
     * Receives the bitmap produced by the controller's JPEG decode. A null bitmap sets
     * jpgDecodeFailed, which stops the image-played callback from showing glView over the error
     * text; resetPlayerView clears the flag for the next file.
     */
    private class JpgDecodedReceiver implements OnJpgDecodedListener {
        @Override
        public void onJpgDecoded(final Bitmap bitmap) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bitmap == null) {
                        jpgDecodeFailed = true;
                        //图片解码失败
                        showPlayError();
                    } else {
                        mediaView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }


    /*文件播放控制*/
    private IXmFilePlayCtrl playController;
    /*文件播放回调*/
    private FileReadReceiver fileReadReceiver = new FileReadReceiver();
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy. fileReadReceiver is
     * also unregistered and registered again around every swipe to another item.
     */
    private JpgDecodedReceiver jpgDecodedReceiver = new JpgDecodedReceiver();
    /*加密解密进度条*/
    private PwLandProgressBar transProgressBar;
    /*播放进度*/
    private ProgressBar playProgressBar;
    /*播放视图*/
    private XmGlView glView;
    /*播放图片*/
    private ImageView mediaView;
    /*播放控制栏*/
    private RelativeLayout playControlLayout;
    /*播放暂停按钮*/
    private ImageButton playButton;
    /**
     * Created in code and shown only while glView reports its GL model as enabled. Each tap
     * switches glView's display model.
     */
    private ImageButton switchModelButton;
    /*显示模式切换计数*/
    int switchModelIndex = 1;
    /**
     * Holds decodeButton while the current file can be converted. resetPlayerView empties it for
     * each new file.
     */
    private FrameLayout titleRightContainer;

    /*播放时间*/
    private TextView totalSecondText;
    /*密码输入框*/
    private EditText passwordEdit;
    /*错误信息显示*/
    private TextView errorText;
    /*解密转换页面*/
    private RelativeLayout transLayout;
    /*安全媒体加密解密ICON按钮*/
    private ImageButton encryptionDownButton;
    /*解密转换按钮*/
    private ImageButton decodeButton;
    /*解码转换取消按钮*/
    private ImageButton cancelTransButton;

    /*加密解密页面*/
    private RelativeLayout encryptionPswLayout;
    /*title*/
    private RelativeLayout titleBar;
    /*播放容器*/
    private RelativeLayout playContainer;
    /*播放视图布局参数*/
    private RelativeLayout.LayoutParams playContainerParams;
    /*全屏布局参数*/
    private RelativeLayout.LayoutParams fullScreenParams;
    /*播放视图滑动父容器*/
    private PwScrollView scrollView;

    /*滑动视图宽度*/
    private int scrollWidth;
    /*左右滑动起点*/
    float touchDownX;
    /*左右滑动最后一点*/
    float touchLastX;

    /*播放媒体文件路径*/
    private String mediaPath;
    /*安全媒体文件解密后文件路径*/
    private String decryptedPath;
    /**
     * Both layouts pass this activity as their click listener, so their taps arrive in onViewClick
     * under their view ids.
     */
    private RelativeLayout shareLayout;
    private RelativeLayout deleteLayout;
    /*删除对话框*/
    private InfoDialog deleteDialog;

    /**
     * A WeakHandler subclass that adds no message handling of its own. The activity uses it only
     * through post and postDelayed.
     */
    private class UiHandler extends WeakHandler<MediaShowActivity> {

        public UiHandler(MediaShowActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(MediaShowActivity owner, Message msg) {
            super.handleMessage(owner, msg);
        }
    }

    private UiHandler uiHandler = new UiHandler(this);

    /*界面已适配滑动监听*/
    private boolean layoutAdjusted = false;
    /*滑动适配监听*/
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // layoutAdjusted limits the resize to the first pass after each enableLayoutAdjust
            // call. Without it, setLayoutParams would be repeated on every frame while the
            // listener stays attached.
            if (!layoutAdjusted) {
                layoutAdjusted = true;

                playContainer.getMeasuredWidth();
                // The height is 1.01 times the screen width. For example, a 1080 px wide screen
                // gives (int) 1090.8 = 1090 px, a little taller than a square.
                int measuredHeight = (int) (1.01F * ScreenUtil.getScreenSize(getUiContext()).width);
                /*修改播放视图高度*/
                playContainerParams.height = measuredHeight;
                playContainer.setLayoutParams(playContainerParams);
            }

            // Returning true lets the current frame draw. Returning false would cancel that
            // drawing pass.
            return true;
        }
    };
    /*媒体集合*/
    private ArrayList<MediaItem> mediaList;
    /*当前播放媒体文件位置*/
    private int mediaPosition;
    /*媒体日期*/
    private String mediaDay;
    /*媒体监视者接口*/
    private MediaMonitor mediaMonitor;
    /*文件播放句柄*/
    private int filePlayHandle = -1;
    /*图片播放句柄*/
    private int jpgPlayHandle = -1;
    /*密码不正确暂停标识*/
    private boolean pausedForPassword = false;
    /*图片解码失败标识*/
    private boolean jpgDecodeFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_photo_image);

        // finish() does not return from onCreate, so the method returns here explicitly.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            openActivityWithExitAnim(V2SpalshActivity.class);
            return;
        }

        // The receivers are registered only when a controller exists. onDestroy unregisters them
        // under the same null check.
        playController = xmSystem.xmGetFilePlayController();
        if (playController != null) {
            playController.registerFileReadListener(fileReadReceiver);
            playController.registerOnJpgDecodedListener(jpgDecodedReceiver);
        }

        Intent intent = getIntent();

        // Position and day come from the launching intent, and the position defaults to 0.
        mediaPosition = intent.getIntExtra("media_position", 0);
        mediaDay = intent.getStringExtra("media_day");

        // After recreation, the list saved by onSaveInstanceState is reused, so the monitor is not
        // queried again.
        if (savedInstanceState != null && savedInstanceState.getSerializable("mMediaList") != null) {
            mediaList = (ArrayList<MediaItem>) savedInstanceState.getSerializable("mMediaList");
        } else {
            mediaMonitor = (MediaMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
            if (mediaMonitor != null) {
                mediaList = mediaMonitor.getMediaByDay(mediaDay);
            }
        }

        // With no list, no views are built at all. mediaPosition must be a valid index into the
        // list, or get() throws IndexOutOfBoundsException.
        if (mediaList != null) {
            mediaPath = mediaList.get(mediaPosition).getPath();

            screenBandEnabled = sharedPreferences.getBoolean(
                    "screen_band_switch", true);

            // registerAlarmReceiver builds every view and shows the first item. It needs mediaList
            // and mediaPath, which is why it runs only inside this check.
            registerAlarmReceiver();
        }
        com.nordaren.utils.log.Logger2.debug("PLayVIew", "-onCreate=== " + hashCode());
    }

    /*安全文件已提示过密码*/
    private boolean securityPrompted;

    /*安全播放文件密码逻辑*/
    private void showSecureFile() {
        if (playController != null) {
            // checkSecurityFile returns a state code. The listed codes choose between the
            // password-error page, which differs only in its isOwner flag, the password prompt,
            // and the play error. Any other value goes to default, which shows the file.
            int pwState = playController.checkSecurityFile(mediaPath);
            switch (pwState) {
                case 100001:
                    showPasswordError(false, true);
                    securityPrompted = true;
                    break;
                case 100002:
                    showPasswordError(true, true);
                    securityPrompted = true;
                    break;
                case 100003:
                    showPasswordPrompt(false, true);
                    securityPrompted = true;
                    break;
                // securityPrompted separates the first prompt from a repeat: the second and later
                // results of this code switch the hint to the incorrect-password text.
                // refreshPlayback clears the flag for each new file.
                case 100004:
                    //再次请求用户输入密码，显示输入密码和密码预警
                    if (securityPrompted) {
                        showPasswordPrompt(true, true);
                    } else {
                        showPasswordPrompt(false, true);
                    }
                    securityPrompted = true;
                    break;
                case 100005:
                case 100006:
                    showPlayError();
                    break;
                default:
                    // Security types 1 and 2 put decodeButton into the title bar so the user can
                    // start a conversion. cancelLoading is posted to decodeButton, so the guide
                    // runs after the button has been added.
                    int type = playController.getFileSecurityType(mediaPath);
                    switch (type) {
                        case 1:
                        case 2:
                            titleRightContainer.removeAllViews();
                            titleRightContainer.addView(decodeButton);

                            decodeButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    cancelLoading();
                                }
                            });

                            break;
                        default:
                            break;

                    }

                    // The default path hides the password UI and calls showThumbnail(true), so a
                    // cached thumbnail is shown when one exists.
                    encryptionPswLayout.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    showThumbnail(true);
                    break;
            }
        }
    }

    /**
     * Set when a share starts, so that onResume hides the loading dialog shown by the share click.
     */
    private boolean shareInProgress = false;

    /*首次显示解密转换引导*/
    private void cancelLoading() {
        // Shows a one-time guide overlay anchored at decodeButton. The
        // "sp_key_encryption_transform" preference starts false and becomes true when the overlay
        // is tapped, after which this guide no longer appears.
        boolean encryptionTransfrom = getPrefBoolean("sp_key_encryption_transform", false);
        if (!encryptionTransfrom) {
            HighLight mHighLight = getHighLight();
            mHighLight.setAnchor(findViewById(R.id.media_root));
            mHighLight.setIntercept(true);

            mHighLight.setClickListener(new HighLight.HighLightListener() {
                @Override
                public void onClick() {
                    putBoolean("sp_key_encryption_transform", true);
                }
            });

            mHighLight.addHighLight(decodeButton, R.layout.highlight_encryption_guide, new HighLight.HighLightLayoutCallback() {
                @Override
                public void getPosition(float leftMargin, float topMargin, RectF rectF, HighLight.HighLightOptions highLightOptions) {

                    highLightOptions.rightMargin = rectF.width() + leftMargin;
                    // rightMargin is the anchor's width plus its left offset. topMargin is
                    // measured from the screen bottom up to the anchor's vertical centre: for
                    // example, height 1920, topMargin 100 and rect height 80 give 1920 - 100 - 40
                    // = 1780.
                    highLightOptions.topMargin = ScreenUtil.getScreenSize(MediaShowActivity.this).height - topMargin - rectF.height() / 2;
                }
            });

            mHighLight.show();
        }
    }

    private Animation mAlphaShow;

    /*显示图片*/
    private void showThumbnail(boolean isSuccess) {
        // Looks up the cached thumbnail for the current file under the current account's user id.
        // The play button is shown and the control bar hidden whether or not a thumbnail exists.
        glView.setVisibility(View.VISIBLE);

        playButton.setVisibility(View.VISIBLE);
        playControlLayout.setVisibility(View.GONE);
        /* 读取视频文件缩略图 */
        File file = new File(mediaPath);
        String cacheThumbPath = CacheDirUtil.getThumbnailPath(file.getName(), xmSystem.xmGetCurAccount().getmUserId());

        if (StringUtil.isNotEmpty(cacheThumbPath)) {//有缩略图
            // For cached thumbnail paths containing "ptz", glView is hidden so that only the image
            // shows.
            if (cacheThumbPath.contains("ptz")) {
                glView.setVisibility(View.INVISIBLE);
            }
            ImageLoader.with(getUiContext())
                    .load(new File(cacheThumbPath))
                    .policy(LoadPolicy.NO_CACHE)
                    .into(mediaView);
            mediaView.setVisibility(View.VISIBLE);
        } else {
            mediaView.setVisibility(View.INVISIBLE);
        }

        // isSuccess false hides mediaView even when a thumbnail was found.
        if (!isSuccess) {
            mediaView.setVisibility(View.INVISIBLE);
        }

    }

    /*密码错误显示逻辑*/
    private void showPasswordError(boolean isOwner, final boolean isSecurity) {
        // Rebinds encryptionDownButton on every call, so its next tap calls submitPassword with
        // isOwner true, which sends the text through setOwnerAccount. showPasswordPrompt rebinds
        // the same button, so the page shown last decides how the password is applied.
        encryptionDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        submitPassword(true, isSecurity);
                    }
                });
            }
        });
        errorText.setText(getResources().getString(R.string.file_locked));
        errorText.setVisibility(View.VISIBLE);
        passwordEdit.setHint(getResources().getString(R.string.play_file_default_psw_err));
        glView.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        mediaView.setVisibility(View.INVISIBLE);
        encryptionPswLayout.setVisibility(View.VISIBLE);
    }

    /*密码框预警和初始化*/
    private void showPasswordPrompt(boolean hasTryed, final boolean isSecurity) {
        // Shows the same page as showPasswordError, but the tap submits with isOwner false, which
        // goes to setSecurityPsw. hasTryed picks the hint: the incorrect-password text on a repeat
        // attempt, and the enter-password text otherwise.
        encryptionDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        submitPassword(false, isSecurity);
                    }
                });
            }
        });
        errorText.setText(getResources().getString(R.string.file_locked));
        errorText.setVisibility(View.VISIBLE);
        glView.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        mediaView.setVisibility(View.INVISIBLE);
        encryptionPswLayout.setVisibility(View.VISIBLE);
        if (hasTryed) {
            passwordEdit.setHint(getResources().getString(R.string.incorrect_password));
        } else {
            passwordEdit.setHint(getResources().getString(R.string.device_encryption_enter_psw));
        }
    }

    /*提交密码验证*/
    private void submitPassword(boolean isOwner, boolean isSecurity) {

        // The format is checked before anything reaches the controller. An invalid entry only
        // shows a toast and keeps the typed text, while a valid one is cleared after submission.
        if (!StringUtil.isPasswordValid(passwordEdit.getText().toString())) {
            //格式问题
            ToastUtils.showShort(this, R.string.psw_format_error);
        } else {
            if (playController != null) {
                // An owner password is sent with setOwnerAccount(0, text); any other password goes
                // to setSecurityPsw.
                if (isOwner) {
                    playController.setOwnerAccount(0, passwordEdit.getText().toString());
                } else {
                    playController.setSecurityPsw(passwordEdit.getText().toString());
                }
                //隐藏密码错误信息
                errorText.setVisibility(View.GONE);
                //隐藏密码错误页面
                encryptionPswLayout.setVisibility(View.GONE);

                //收起软键盘
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

                // For a security check, the file is re-evaluated with the new password: videos
                // through showSecureFile and images through showPhoto. Either may bring the page
                // back with a repeat hint. For lock events raised during playback, only a paused
                // video is resumed, and a later type 0 event clears pausedForPassword.
                if (isSecurity) {
                    if (StringUtil.hasSuffix(mediaPath, AppConstants.VIDEO_TYPE))
                        showSecureFile();
                    if (StringUtil.hasSuffix(mediaPath, AppConstants.IMAGE_TYPE))
                        showPhoto();
                } else {

                    if (pausedForPassword) {
                        //继续播放文件
                        playController.resume();
                    }
                }
            }
            //清空密码栏
            passwordEdit.setText("");
        }
    }

    /*播放失败*/
    private void showPlayError() {
        // The view changes are posted to uiHandler, so they run after anything already queued
        // there rather than immediately. Hiding the control bar and locking portrait keep a failed
        // video from leaving the screen rotated.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                errorText.setText(getResources().getString(R.string.mp4_play_err));
                errorText.setVisibility(View.VISIBLE);
                playControlLayout.setVisibility(View.INVISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    /*显示图片*/
    private void showPhoto() {
        // Image paths containing "ptz" skip the controller and load straight into mediaView. Other
        // images are first checked with checkJpg.
        if (mediaPath.contains("ptz")) {
            if (mediaPath.contains("ptz")) {
                glView.setVisibility(View.INVISIBLE);
            }
            ImageLoader.with(getUiContext())
                    .load(new File(mediaPath))
                    .policy(LoadPolicy.NO_CACHE)
                    .into(mediaView);
            mediaView.setVisibility(View.VISIBLE);
        } else {
            // A passing check renders the image into glView with playJpg. A negative handle falls
            // back to decoding the file with BitmapFactory into mediaView.
            XmJpgCheckAck xmCheckAck = playController.checkJpg(mediaPath);
            if (xmCheckAck.isCheckRet()) {
        		/*解密后加载图片*/
                int handle = playController.playJpg(glView, mediaPath);
                if (0 > handle) {
        			/*截图置为可见*/
                    mediaView.setVisibility(View.VISIBLE);
                    mediaView.setImageBitmap(BitmapFactory.decodeFile(mediaPath));
                } else {
                    jpgPlayHandle = handle;
                }
                encryptionPswLayout.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                // Orientation is unlocked only once a checked image is actually shown.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // A failed check maps the error code onto the same pages as showSecureFile, except
                // that the 100004 code always uses the repeat hint. Codes not listed leave the
                // screen unchanged.
                int errCode = xmCheckAck.getDecriptErrCode();
                switch (errCode) {
                    case 100001:
                        showPasswordError(false, true);
                        break;
                    case 100002:
                        showPasswordError(true, true);
                        break;
                    case 100003:
                        showPasswordPrompt(false, true);
                        break;
                    case 100004:
                        showPasswordPrompt(true, true);
                        break;
                    case 100005:
                    case 100006:
                        showPlayError();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*解密文件*/
    private void startDecryption() {
        if (playController != null) {
            // Converts the current file into the decrypt cache directory under the same file name.
            // For example, clip.mp4 gets the target <decrypt dir>/clip.mp4, and an empty target
            // file is created first when it is missing.
            File file = new File(mediaPath);
            if (file.exists()) {
                decryptedPath = CacheDirUtil.getDecryptDir()
                        + File.separator + file.getName();
                /*创建隐私解码后存放文件*/
                File decryptedFile = new File(decryptedPath);
                if (!decryptedFile.exists()) {
                    try {
                        decryptedFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            /*加密文件解密：先解密到临时目录，成功后拷贝到原始文件*/
            boolean decryptionStatued = playController.startDecryptionFile(mediaPath, decryptedPath);
            // A false start resets the screen and shows the error. After a successful start,
            // progress arrives as type 4 events, and a type 1 event while nothing plays hands over
            // to completeDecryption.
            if (!decryptionStatued) {
                int err = (int) xmSystem.xmGetErrInfo().errCode;
                resetPlayerView();
                showPlayError();
            }
        }
    }

    private void stopDecryption() {
        // Ends a running conversion on a separate thread. The target file is deleted when the
        // conversion bar reads 90 or less and kept when it is above 90.
        if (playController != null && playController.isDecrypting()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playController.finishDecryptionFile();
                    if (transProgressBar.getProgress() <= 90) {
                        File file = new File(decryptedPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }).start();
        }
    }

    /*解密结束，拷贝文件到相应路径*/
    private boolean completeDecryption() {
        // Runs on the worker thread started for a type 1 event, so its view changes go through
        // uiHandler. It ends the controller's conversion, copies the converted temp file over the
        // original path and sends the capture broadcast. It then removes decodeButton and builds a
        // new thumbnail.
        boolean isSuccess = false;
        //重置解密进度
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                transProgressBar.setProgress(0);
                transLayout.setVisibility(View.GONE);
            }
        });
        //结束解密
        if (!playController.finishDecryptionFile()) {
            ToastUtils.showShort(getUiContext(), R.string.decode_transform_fail);
        }

        File file = new File(mediaPath);
        InputStream is = null;
        FileOutputStream out = null;
        if (file.exists()) {
            File decryptionFile = null;
            boolean copied = false;
            try {
                decryptionFile = new File(decryptedPath);
                if (decryptionFile.exists()) {


                    is = new FileInputStream(decryptedPath);
                    // The copy writes over the file at mediaPath in place, reading at most 1444
                    // bytes per read call.
                    out = new FileOutputStream(mediaPath); //如果文件不存在，FileOutputStream会自动创建文件
                    int c;
                    byte buffer[] = new byte[1444];
                    int len = 0;
                    while ((c = is.read(buffer)) != -1) {
                        len += c;
                        System.out.println(len);
                        out.write(buffer, 0, c);
                    }
                    is.close();
                    out.close();
                    copied = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The temporary decrypted file is deleted only after the copy succeeded.
                if (copied && decryptionFile != null && decryptionFile.exists()) {
                    decryptionFile.delete();
                }
            }
        }

        // The broadcast is sent whether or not the copy succeeded, with an empty path extra.
        Intent intent = new Intent("com.SIGHTLIGHT.new_capture");
        intent.putExtra("camera_capture_path", "");
        sendBroadcast(intent);


        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                titleRightContainer.removeView(decodeButton);
            }
        });

        // The returned value reflects only thumbnail creation, not whether ending the conversion
        // or copying the file worked.
        isSuccess = saveThumbnail();
        return isSuccess;
    }

    private boolean saveThumbnail() {
        boolean isSuccess = false;

        File file = new File(mediaPath);
        if (file.exists()) {
            // The thumbnail name is the file name up to its first dot plus ".jpg". For example,
            // clip.v1.mp4 becomes clip.jpg, while a name starting with a dot yields just ".jpg".
            String thumbPath = CacheDirUtil.getThumbnailDir(xmSystem.xmGetCurAccount().getmUserId()) + File.separator + file.getName().split("\\.")[0] + ".jpg";
            final Bitmap bitmap = BitmapUtil.createThumbnail(mediaPath);
            // A null bitmap returns false and leaves mediaView untouched.
            if (bitmap != null) {
                BitmapUtil.saveBitmap(bitmap, thumbPath);

                // Posted because this method runs on the conversion worker thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaView.setImageBitmap(bitmap);
                    }
                });
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    /*绘制前重新适配播放视图高度*/
    private void enableLayoutAdjust() {
        // Clearing layoutAdjusted before adding the listener lets the next pre-draw pass resize
        // the container once. applyOrientation calls this on every portrait change.
        layoutAdjusted = false;
        playContainer.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /*初始化视图*/
    private void registerAlarmReceiver() {
        // Builds the whole screen: the title counter, the GL view with its overlay buttons, the
        // thumbnail view and play button inside playContainer, the control bar, the conversion
        // page and the share and delete actions, then loads the current item. The counter is
        // one-based; for example, position 0 of 12 items reads 1/12.
        setBarTitleText((mediaPosition + 1) + "/" + mediaList.size());
        /*back*/
        findAndBindClick(R.id.btn_bar_back);

        // glView must exist before applyOrientation runs below, because that method calls
        // setScreenBandEnabled on it.
        glView = new XmGlView(this, null);
        glView.setScreenBandEnabled(screenBandEnabled);
        titleRightContainer = (FrameLayout) findViewById(R.id.tv_bar_right_container);
        // The listener bound here is replaced each time a password page is shown.
        encryptionDownButton = (ImageButton) findAndBindClick(R.id.encryption_down);
        switchModelButton = new XmImageButton(this);
        encryptionPswLayout = (RelativeLayout) findViewById(R.id.rev_encryption_psw);
        findAndBindClick(R.id.encryption_down);

        passwordEdit = (EditText) findViewById(R.id.ev_psw);

        switchModelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchModelIndex starts at 1, so successive taps pass 1, 2, 3, 4, 0, 1 and so
                // on. Only the modulo wraps, and the counter itself keeps growing.
                glView.switchModel(switchModelIndex % 5);
                switchModelIndex++;
            }
        });

        // decodeButton is built in code and lives only inside titleRightContainer. showSecureFile
        // adds it, and resetPlayerView, completeDecryption and its own click remove it.
        decodeButton = new XmImageButton(this);
        decodeButton.setBackground(null);
        decodeButton.setImageDrawable(getResources().getDrawable(R.drawable.decodetransform));
        decodeButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.color_text_privary), PorterDuff.Mode.SRC_IN));
        decodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        /*显示转换页面*/
                        transLayout.setVisibility(View.VISIBLE);
                        /*截图隐藏*/
                        mediaView.setVisibility(View.INVISIBLE);
                        titleRightContainer.removeView(decodeButton);
                        /*播放窗隐藏*/
                        glView.setVisibility(View.INVISIBLE);
                        /*播放按钮隐藏*/
                        playButton.setVisibility(View.GONE);
                        /*播放控制栏隐藏*/
                        playControlLayout.setVisibility(View.GONE);
                        /*密码输入页面隐藏*/
                        encryptionPswLayout.setVisibility(View.INVISIBLE);
                        /*错误信息隐藏*/
                        errorText.setVisibility(View.INVISIBLE);

                        // A playing video is stopped and cleared before startDecryption, so the
                        // type 1 event that follows sees nothing playing. It is then handled as
                        // the end of the conversion rather than the end of playback.
                        if (playController.isFileplaying()) {
                            playController.stopFile(filePlayHandle);
                            glView.clearScreen();
                        }

                        startDecryption();
                    }
                });
            }
        });

        // glView reports whether its GL model is enabled, and the model-switch button's visibility
        // follows that state.
        glView.setOnGLModelEnableListener(new OnGlModelEnableListener() {
            @Override
            public void onGlModelEnable(boolean enable) {
                if (enable) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchModelButton.setVisibility(View.VISIBLE);
                        }
                    });

                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchModelButton.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        // For videos, a played frame replaces the thumbnail with glView. For images, isPtzPlayed
        // true keeps the thumbnail and stops the JPEG playback by its handle, while false shows
        // glView, unless the decode already failed.
        glView.setOnPtzPlayListener(new OnImagePlayListener() {
            @Override
            public void onImagePlayed(final boolean isPtzPlayed) {
                if (StringUtil.hasSuffix(mediaPath, AppConstants.VIDEO_TYPE)) {//视频
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorText.setVisibility(View.GONE);

                            mediaView.setVisibility(View.INVISIBLE);
                            glView.setVisibility(View.VISIBLE);

                        }
                    });
                } else if (StringUtil.hasSuffix(mediaPath, AppConstants.IMAGE_TYPE)) {//图片
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            //图片解码失败不设置播放视图可见
                            if (jpgDecodeFailed) {
                                return;
                            }

                            if (!isPtzPlayed) {
                                mediaView.setVisibility(View.INVISIBLE);
                                glView.setVisibility(View.VISIBLE);
                            } else {
                                //设置图片可见
                                mediaView.setVisibility(View.VISIBLE);
                                //停止播放
                                playController.stopJpg(jpgPlayHandle);
                                glView.clearScreen();
                            }

                        }
                    });
                }
            }
        });

        scrollView = (PwScrollView) findViewById(R.id.mParentScroll);
        titleBar = (RelativeLayout) findViewById(R.id.photo_image_titlebar);
        playContainer = (RelativeLayout) findViewById(R.id.play_container);
        // playContainerParams is the object the container already holds, so the pre-draw listener
        // edits it in place before calling setLayoutParams.
        playContainerParams = (RelativeLayout.LayoutParams) playContainer.getLayoutParams();

        // Runs before most views are looked up, so applyOrientation may only use titleBar,
        // playContainer, scrollView, glView and the pre-draw listener.
        applyOrientation(getResources().getConfiguration());

        playControlLayout = (RelativeLayout) findViewById(R.id.play_control);

        /*播放视图*/
        playContainer.addView(glView, new RelativeLayout.LayoutParams(-1, -1));
        /*增加无黑边/正常按钮*/
        playContainer.addView(switchModelButton, new RelativeLayout.LayoutParams(-2, -2));
        // The button is added with WRAP_CONTENT (-2) params, which are read back and given
        // bottom-right alignment with 20 px margins. glView above uses MATCH_PARENT (-1) in both
        // directions.
        RelativeLayout.LayoutParams switchModelLp = (RelativeLayout.LayoutParams) switchModelButton.getLayoutParams();
        switchModelLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switchModelLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        switchModelLp.rightMargin = 20;
        switchModelLp.bottomMargin = 20;
        switchModelButton.setLayoutParams(switchModelLp);

        switchModelButton.setImageResource(R.drawable.switch_model);
        switchModelButton.setBackground(getResources().getDrawable(R.drawable.switch_model_background));
        switchModelButton.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
        switchModelButton.setPadding(10, 10, 10, 10);
        // The button stays GONE until glView reports an enabled GL model.
        switchModelButton.setVisibility(View.GONE);


        /*图片预览*/
        mediaView = new ImageView(getUiContext());
        mAlphaShow = new AlphaAnimation(0.1f, 1);
        mAlphaShow.setDuration(1000);

        // mediaView reuses glView's full-size params and, being added later, draws above glView.
        // The play button is added after it and draws on top of both.
        playContainer.addView(mediaView, glView.getLayoutParams());
        /*播放按钮*/
        playButton = new ImageButton(getUiContext());
        playButton.setBackground(getResources().getDrawable(R.drawable.btn_play));
        playContainer.addView(playButton, new RelativeLayout.LayoutParams(-2, -2));
        RelativeLayout.LayoutParams playButtonLp = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
        playButtonLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playButtonLp);
        // The button stays hidden until showThumbnail or onPlayFinished shows it.
        playButton.setVisibility(View.INVISIBLE);
        /*错误信息*/
        errorText = (TextView) findViewById(R.id.tv_err);
        errorText.setVisibility(View.INVISIBLE);

        /*播放控制*/
        playControlButton = (ImageButton) findViewById(R.id.playcontrl_btn);
        playControlButton.setBackground(null);
        playControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles pause only while a file plays. The icon mirrors the paused flag:
                // play_control while paused, video_pause while playing.
                if (playController.isFileplaying()) {
                    if (!paused) {
                        playControlButton.setImageResource(R.drawable.play_control);
                        playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                        playController.pause();
                        paused = true;
                    } else {
                        playControlButton.setImageResource(R.drawable.video_pause);
                        playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                        playController.resume();
                        paused = false;
                    }
                }
            }
        });
        playButton.setOnClickListener(playClickListener);
        totalSecondText = (TextView) findViewById(R.id.total_second);
        playProgressBar = (ProgressBar) findViewById(R.id.play_progress);
        transProgressBar = (PwLandProgressBar) findViewById(R.id.trans_progress);
        transProgressBar.setShowProgress(true);

        transLayout = (RelativeLayout) findViewById(R.id.rev_trans);
        cancelTransButton = (ImageButton) findViewById(R.id.cancel_trans);
        cancelTransButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling goes through resetPlayerView, whose stopDecryption ends the run.
                // showSecureFile then re-checks the file, which can put decodeButton and the
                // thumbnail back.
                if (playController != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetPlayerView();
                            showSecureFile();
                        }
                    });
                }
            }
        });

        shareLayout = (RelativeLayout) findViewById(R.id.imgbtn_share);
        shareLayout.setOnClickListener(this);
        deleteLayout = (RelativeLayout) findViewById(R.id.imgbtn_delete);
        deleteLayout.setOnClickListener(this);

        // loadCurrentMedia must run first, because it sets mediaPath and resets the views that
        // refreshPlayback then fills.
        loadCurrentMedia();
        refreshPlayback();
    }

    /**
     * 屏幕适配
     *
     * @param config
     */
    private void applyOrientation(Configuration config) {

        // Landscape gives the container full-size params, hides the title bar, detaches the
        // pre-draw resize and scrolls the pager back to offset 0. Portrait restores the title and
        // re-arms the one-time resize.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreenParams = new RelativeLayout.LayoutParams(-1, -1);
            titleBar.setVisibility(View.GONE);
            playContainer.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            playContainer.setLayoutParams(fullScreenParams);
            // Moving by the negated current offset returns the scroll view to x = 0. onTouchEvent
            // uses the same call to snap back.
            scrollView.moveBy(-scrollView.getScrollerX(), 0);
            setFullScreen(false);

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            /*非全屏适配*/
            titleBar.setVisibility(View.VISIBLE);
            enableLayoutAdjust();
            setFullScreen(true);
        }

        glView.setScreenBandEnabled(screenBandEnabled);
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.imgbtn_share://share to the app
                /*暂停当前播放*/
                if (playController.isFileplaying() && !paused) {
                    playControlButton.setImageResource(R.drawable.play_control);
                    playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                    playController.pause();
                    paused = true;
                }
                File file = null;
                // new File throws NullPointerException for a null path, and this catch turns that
                // into a toast without sharing.
                try {
                    file = new File(mediaPath);
                } catch (Exception e) {
                    e.printStackTrace();
                	/* 分享失败提示 */
                    ToastUtils.showShort(this, R.string.operate_err);
                    break;
                }
                // shareInProgress lets onResume hide this loading dialog when the user returns
                // from the share target.
                shareInProgress = true;
                showLoadingWithoutCancel();
                ShareUtil.share(this, file);
                break;
            case R.id.imgbtn_delete:/*delete*/
                /*暂停当前播放*/
                if (playController.isFileplaying() && !paused) {
                    playControlButton.setImageResource(R.drawable.play_control);
                    playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                    playController.pause();
                    paused = true;
                }
                // The file is deleted, removed from the media monitor and the activity closed only
                // on confirmation. The finish is posted to uiHandler.
                deleteDialog = createConfirmDialog(R.string.reminder, R.string.are_you_sure_you_want_to_delete_these_items, null, null, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        MediaMonitor monitor = (MediaMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
                        deleteMediaFile(mediaPath);
                        if (monitor != null) {
                            monitor.removeMedia(mediaPath);
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                applyExitAnim();
                            }
                        });
                    }
                }, null);
                deleteDialog.show();

                break;
            default:
                break;
        }
    }

    private void deleteMediaFile(String mediaPath) {
        /*删除文件*/
        File file = new File(mediaPath);
        // Deletes the file, removes its MediaStore row matching the DATA path, and broadcasts a
        // media-scanner request for the same file URI.
        file.delete();


        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{mediaPath});
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri localUri = Uri.fromFile(new File(mediaPath));
        intent.setData(localUri);
        sendBroadcast(intent);
    }

    private void showFileNotExist() {
        // Shows the not-exist text in the shared error view and hides the control bar.
        errorText.setText(getResources().getString(R.string.file_notexit));
        errorText.setVisibility(View.VISIBLE);
        playControlLayout.setVisibility(View.INVISIBLE);
    }

    private void loadCurrentMedia() {
        // Points mediaPath at the item at mediaPosition, loads that file into mediaView and resets
        // every overlay. Callers update mediaPosition first and call refreshPlayback afterwards.
        mediaPath = mediaList.get(mediaPosition).getPath();

        ImageLoader.with(getUiContext())
                .load(new File(mediaPath))
                .policy(LoadPolicy.NO_CACHE)
                .into(mediaView);
        resetPlayerView();
    }

    /*重置播放页面*/
    private void resetPlayerView() {
        // Stops any conversion, hides every overlay, zeroes both progress bars and clears the time
        // text and typed password. It also empties the title's right container, clears
        // jpgDecodeFailed and locks portrait. It runs before a new file is shown and after failed
        // starts.
        stopDecryption();
        mediaView.setVisibility(View.GONE);
        glView.setVisibility(View.INVISIBLE);
        switchModelButton.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        playControlLayout.setVisibility(View.GONE);
        playProgressBar.setProgress(0);
        totalSecondText.setText("");
        transProgressBar.setProgress(0);
        passwordEdit.setText("");
        encryptionPswLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        transLayout.setVisibility(View.GONE);
        titleRightContainer.removeAllViews();

        jpgDecodeFailed = false;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /*刷新播放*/
    private void refreshPlayback() {
        // Stops any running video or JPEG playback by its stored handle before the new file is
        // handled.
        if (playController != null) {
            if (playController.isFileplaying()) {
                com.nordaren.utils.log.Logger2.debug("PLayVIew", "-stopFile-setPlayView-- " + hashCode());
                playController.stopFile(filePlayHandle);
                glView.clearScreen();
            }

            if (playController.isJpgPlaying()) {
                playController.stopJpg(jpgPlayHandle);
                glView.clearScreen();
            }

            File file = new File(mediaPath);
            // A missing file shows only the not-exist text, with the play button, control bar and
            // thumbnail hidden.
            if (!file.exists()) {
                playButton.setVisibility(View.INVISIBLE);
                playControlLayout.setVisibility(View.GONE);
                mediaView.setVisibility(View.INVISIBLE);
                showFileNotExist();
            } else {
                if (StringUtil.hasSuffix(mediaPath, AppConstants.VIDEO_TYPE)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSecureFile();
                        }
                    });
                }

                if (StringUtil.hasSuffix(mediaPath, AppConstants.IMAGE_TYPE)) {
                    // mediaView stays hidden until the posted showPhoto decides what to show.
                    mediaView.setVisibility(View.INVISIBLE);
					/*验证文件密码错误信息 */
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPhoto();
                        }
                    });
                }
                // Cleared synchronously, before the posted checks run, so the first password
                // prompt for this file uses the plain hint.
                securityPrompted = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Releases glView and stops playback and conversion before the normal back handling.
        // onDestroy repeats these steps under its own checks.
        if (glView != null) {
            glView.release();
        }

        if (playController != null) {
            if (playController.isFileplaying()) {
                playController.stopFile(filePlayHandle);
            }

            if (playController.isJpgPlaying()) {
                playController.stopJpg(jpgPlayHandle);
            }

            if (playController.isDecrypting()) {
                stopDecryption();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the landscape or portrait layout to the existing views.
        applyOrientation(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Stops playback and conversion, and unregisters both receivers so the controller no
        // longer calls into this activity. glView's model listener is then cleared and the view
        // released.
        super.onDestroy();
        if (playController != null) {
            if (playController.isFileplaying()) {
                com.nordaren.utils.log.Logger2.debug("PLayVIew", "-onDestroy-stopFile-- " + hashCode());
                playController.stopFile(filePlayHandle);
                com.nordaren.utils.log.Logger2.debug("FileSHow", "mPlayControl.isFileplaying 1");
            }

            if (playController.isJpgPlaying()) {
                playController.stopJpg(jpgPlayHandle);
            }

            stopDecryption();

            playController.unregisterFileReadListener(fileReadReceiver);
            playController.unregisterOnJpgDecodedListener(jpgDecodedReceiver);
        }
        if (glView != null) {
            glView.setOnGLModelEnableListener(null);
            glView.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // glView stays null when onCreate returned before building views, either with no account
        // or no media list, hence the null checks here and in onResume.
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shareInProgress) {
            hideLoading();
        }

        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /*存储历史记录对象*/
        outState.putSerializable("mMediaList", mediaList);
        // onCreate reads "mMediaList" back on recreation. The stored value is null when no list
        // was found.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pages by hand: ACTION_DOWN records the start, ACTION_MOVE drags scrollView with the
        // finger, and ACTION_UP either snaps back or changes item. A finger ending left of its
        // start moves to the next item, and one ending right of it moves to the previous item.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchLastX = touchDownX;
                break;
            case MotionEvent.ACTION_UP:
                // The item advances when the scroll offset exceeds one fifth of scrollWidth; for
                // example, a width of 1080 needs more than 216 px. On the last item the page
                // always snaps back.
                if (touchDownX > event.getX()) {
                    /*向右滑*/
                    if (mediaPosition == mediaList.size() - 1) {
                        scrollView.moveBy(-scrollView.getScrollerX(), 0);
                    } else if (Math.abs(scrollView.getScrollerX()) > scrollWidth / 5) {
                        /*切换到下一项*/
                        mediaPosition++;
                        // These moves end with the same snap-back call, leaving the offset at 0
                        // for the newly loaded item.
                        scrollView.moveBy(scrollWidth / 1, 0);
                        scrollView.moveBy(-scrollView.getScrollerX() - scrollWidth, 0);
                        scrollView.moveBy(-scrollView.getScrollerX(), 0);

						/* 重置当前分页 */
                        setBarTitleText((mediaPosition + 1) + "/" + mediaList.size());
                        // fileReadReceiver is detached while the item changes and attached again
                        // 300 ms later, after refreshPlayback has stopped the old playback. Events
                        // from the old file that arrive in between are not applied to the new one.
                        playController.unregisterFileReadListener(fileReadReceiver);
                        loadCurrentMedia();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshPlayback();
                                playController.registerFileReadListener(fileReadReceiver);
                            }
                        }, 300);

                    } else {
                        /*滑动距离不足，返回原页面*/
                        scrollView.moveBy(-scrollView.getScrollerX(), 0);
                    }
                } else if (touchDownX <= event.getX()) {
                    /*向左滑*/
                    if (mediaPosition == 0) {
                        /*已是第一项*/
                        scrollView.moveBy(-scrollView.getScrollerX(), 0);
                    } else if (Math.abs(scrollView.getScrollerX()) > scrollWidth / 5) {
                        /*切换到上一项*/
                        mediaPosition--;

						/* 页面滑动切换 */
                        scrollView.moveBy(-scrollWidth, 0);
                        // The same jump-and-return sequence as the forward case, with the page
                        // width in the other direction.
                        scrollView.moveBy((-scrollView.getScrollerX()) + scrollWidth, 0);
                        scrollView.moveBy(-scrollView.getScrollerX(), 0);

						/* 重置当前分页 */
                        setBarTitleText((mediaPosition + 1) + "/" + mediaList.size());
                        playController.unregisterFileReadListener(fileReadReceiver);
                        loadCurrentMedia();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshPlayback();
                                playController.registerFileReadListener(fileReadReceiver);
                            }
                        }, 300);
                    } else {
                        // The drag was too short, so the page returns to offset 0.
                        scrollView.moveBy(-scrollView.getScrollerX(), 0);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // On the last item, a drag past one third of scrollWidth snaps back, for example
                // more than 360 px on a width of 1080; otherwise the view follows the finger. On
                // other items the view follows only after the finger is more than 30 px from its
                // down point.
                if (touchLastX > event.getX()) {
                    /*向右滑*/
                    if (mediaPosition == mediaList.size() - 1) {
                        /*滑动超过阈值，返回原始页面*/
                        if (touchDownX - event.getX() > scrollWidth / 3) {
                            scrollView.moveBy(-scrollView.getScrollerX(), 0);
                        } else {
                            /*滑动不超过阈值*/
                            scrollView.moveBy((int) (-(event.getX() - touchLastX)), 0);
                        }
                    } else {//滑动过程中滑动幅度
                        if (touchDownX - event.getX() > 30)
                            scrollView.moveBy((int) (touchLastX - event.getX()), 0);
                    }
                }
                // Mirror of the case above for rightward drags, with the first item as the edge
                // that snaps back.
                if (touchLastX <= event.getX()) {
                    /*向左滑*/
                    if (mediaPosition == 0) {
                        /*滑动超过阈值，返回原始页面*/
                        if (event.getX() - touchDownX > scrollWidth / 3) {
                            scrollView.moveBy(-scrollView.getScrollerX(), 0);
                        } else {
                            /*滑动不超过阈值*/
                            scrollView.moveBy((int) (-(event.getX() - touchLastX)), 0);
                        }
                    } else {//滑动过程中滑动幅度
                        if (event.getX() - touchDownX > 30)
                            scrollView.moveBy((int) (-(event.getX() - touchLastX)), 0);
                    }
                }
                // Updating touchLastX after each move makes the next step scroll by the change
                // since the previous event.
                touchLastX = event.getX();
                break;
            default:
                break;
        }
        // The base activity's onTouchEvent still receives every event.
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && null != scrollView) {
            // scrollWidth is read once the window has focus and scrollView has been laid out.
            // Until then it is 0, and so are the one-fifth and one-third thresholds.
            scrollWidth = scrollView.getWidth();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
