/*
 * Plays files through the file-play controller from xmSystem into a GL decoder view that is added
 * in code to fill the playContainer layout. xUtils injects the layout and buttons from the
 * annotations. The stop, pause and resume buttons each call the matching cloud method on the
 * controller. Leaving the activity, by the back button or by onDestroy, stops the file and jpg
 * playback through the stored handles.
 */
package com.pelrelio.activity.fileplay;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.view.decoderView.IXmDecoderView;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.log.Logger2;

@ContentView(R.layout.acitivity_file_play)
public class V2FilePlayActivity extends BaseActivity {
    @ViewInject(R.id.start)
    Button startButton;
    @ViewInject(R.id.stop)
    Button stopButton;
    @ViewInject(R.id.pause)
    Button pauseButton;
    @ViewInject(R.id.resume)
    Button resumeButton;
    @ViewInject(R.id.file_playcontainer)
    private FrameLayout playContainer;
    private IXmFilePlayCtrl filePlayController;
    private IXmDecoderView glView;
    /**
     * Both handles start at -1 and are passed as they are to the controller's stop calls.
     */
    private int fileHandle = -1;
    private int jpgHandle = -1;
    private boolean playing = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        filePlayController.stopFile(fileHandle);
        filePlayController.stopJpg(jpgHandle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account the activity finishes before injection, so filePlayController stays
        // null; onDestroy checks for null for this reason.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
        } else {
            ViewUtils.inject(this);
            // The decoder view is built in code, with no attributes, and added to the injected
            // container so it fills it.
            glView = new XmGlView(this, null);
            playContainer.addView((View) glView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            filePlayController = xmSystem.xmGetFilePlayController();

            Logger2.debug("Demo", "path" + CacheDirUtil.getUserPath(xmSystem.xmGetCurAccount().getmUsername()));
            // The read listener only logs each event's type and the missing-file name.
            filePlayController.registerFileReadListener(new OnXmFileReadListener() {

                @Override
                public void onFileReadEvent(XmFileReadEvent event) {
                    Logger2.debug("onFileReadEvent", "onFileReadEvent" + event.getmEventType() + event.getmNotExitFileName());

                }
            });
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop goes through stopCloudFile with the same fileHandle that the exit paths
                    // pass to stopFile.
                    filePlayController.stopCloudFile(fileHandle);
                }
            });
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filePlayController.pauseCloud();
                }
            });
            resumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    filePlayController.resumeCloud();
                }
            });
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback only when a controller exists and reports that a file is playing.
        if (filePlayController != null && filePlayController.isFileplaying()) {// 需要停止文件播放
            filePlayController.stopFile(fileHandle);
            filePlayController.stopJpg(jpgHandle);
        }
    }

}
