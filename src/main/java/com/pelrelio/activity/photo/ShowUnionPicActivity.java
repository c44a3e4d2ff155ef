/*
 * Full view of a picture, chosen by the FromID extra. Coming from V2ShakeMashineActivity, it
 * decodes the file at FromPath into a zoomable image and shows a play button. Coming from
 * GotoUnionActivity, it shows the demo asset on a dark background without that button. When
 * isFromAddFinish is set, the play button becomes a countdown from 5 driven by CountdownTask, and
 * at zero cancelLoading opens V2DevicePlayActivity for the camera. A tap during the countdown
 * stops it and turns the button back into a manual play action.
 */
package com.pelrelio.activity.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.img.AreaSetButton;
import com.pelrelio.widget.img.zoom.ImageZoomer;
import com.nordaren.utils.timer.DelayedTask;

import java.io.IOException;
import java.io.InputStream;

public class ShowUnionPicActivity extends BaseActivity {
    private AreaSetButton playButton;
    private int cameraId;
    private ImageView problemImage;
    private String fromPath;
    private RelativeLayout rootLayout;
    private boolean fromAddFinish;
    /**
     * Created in onCreate before registerAlarmReceiver runs, because that method starts it.
     */
    private CountdownTask countdownTimer;
    private ImageZoomer zoomHelper;
    private String picFileName = "ptz_pano_demo.jpg";

    private void registerAlarmReceiver() {
        findAndBindClick(R.id.show_back_btn);
        playButton = (AreaSetButton) findViewById(R.id.goto_play);

        rootLayout = (RelativeLayout) findViewById(R.id.activity_show_problem_union_pic);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLoading();
            }
        });
        playButton.setText(getResources().getString(R.string.realTime));
        String fromId = getIntent().getStringExtra("FromID");
        problemImage = (ImageView) findViewById(R.id.problem_pic);
        // Any other FromID leaves the image empty and the play button as the layout defines it.
        if (fromId.equals(V2ShakeMashineActivity.class.getName())) {
            playButton.setVisibility(View.VISIBLE);
            fromPath = getIntent().getStringExtra("FromPath");
            if (!TextUtils.isEmpty(fromPath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(fromPath);
                problemImage.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                zoomHelper = new ImageZoomer(problemImage);
                // Pinch zoom is capped at eight times the fitted size; update applies the new
                // drawable and limit.
                zoomHelper.setMaxScale(8f);
                zoomHelper.update();
            }

        } else if (fromId.equals(GotoUnionActivity.class.getName())) {
            playButton.setVisibility(View.GONE);
            rootLayout.setBackgroundResource(R.color.color_primary_black);

            InputStream is = null;
            try {
                is = getAssets().open(picFileName);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Halves width and height, a quarter of the pixels, as in GotoUnionActivity's
                // preview.
                options.inSampleSize = 2;   //宽高缩小为原来的二分之一
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                problemImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs whether or not decoding succeeded, so the asset stream is always
                    // released.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (fromAddFinish) {
            // "5" matches the starting remainingSeconds, so the first tick shows 4.
            playButton.setText("5");
            playButton.setTextSize(23);
            countdownTimer.start(1000, true);
            // Replaces the play listener set above: the first tap only stops the countdown and
            // restores the label, and the listener it installs handles later taps.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countdownTimer.cancel();
                    playButton.setText(getResources().getString(R.string.realTime));
                    playButton.setTextSize(15);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelLoading();
                        }
                    });
                }
            });
        }
    }

    private void cancelLoading() {
        Intent intent = new Intent(this, V2DevicePlayActivity.class);
        intent.putExtra("ID", cameraId);
        // FromID is always V2ShakeMashineActivity's name, whichever screen opened this one.
        intent.putExtra("FromID", V2ShakeMashineActivity.class.getName());
        startActivity(intent);
        finish();
        applyExitAnim();
    }

    private class CountdownTask extends DelayedTask {
        /**
         * Each tick decrements before displaying, so five ticks show 4, 3, 2, 1 and 0, and the
         * fifth tick cancels the timer.
         */
        private int remainingSeconds = 5;

        public CountdownTask(boolean needLoop) {
            super(needLoop);
        }

        @Override
        public void onTick() {
            // The decrement and the button update are posted through handler, so they run on that
            // handler's thread instead of the timer's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    remainingSeconds--;
                    playButton.setText(String.valueOf(remainingSeconds));
                    if (remainingSeconds < 1) {
                        countdownTimer.cancel();
                        // Leaving for playback happens 100 ms after 0 is shown.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cancelLoading();
                            }
                        }, 100);
                    }
                }
            });
        }
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.show_back_btn:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_problem_union_pic);
        // With no current account the screen closes before the extras, timer and views are set up.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        setFullScreen(false);
        fromAddFinish = getIntent().getBooleanExtra("isFromAddFinish", false);
        countdownTimer = new CountdownTask(true);
        registerAlarmReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            // Cancelling here stops a pending tick from reaching cancelLoading after the screen is
            // gone.
            countdownTimer.cancel();
        }
        onBackPressed();
    }
}
