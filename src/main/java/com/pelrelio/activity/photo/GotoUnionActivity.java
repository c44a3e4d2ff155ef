/*
 * Screen where the user picks one of three sizes and a WDR switch before moving on to
 * V2ShakeMashineActivity. registerAlarmReceiver wires the size buttons, the switch and a preview
 * image decoded from an asset. selectSize highlights the chosen button and stores its type code,
 * and the switch listener stores the WDR choice. The finish button proceeds only while storage
 * permission is held; otherwise it requests the permission, or shows a dialog pointing to app
 * settings if the permission was already denied. cancelLoading then forwards the camera id, type
 * code, WDR flag and the incoming isFromAddFinish extra, and closes this screen.
 */
package com.pelrelio.activity.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.utils.AppFlags;

import java.io.IOException;
import java.io.InputStream;

public class GotoUnionActivity extends BaseActivity implements PermissionCallback {
    /**
     * Read from the device_camera_id extra in onCreate, and 0 when that extra is absent.
     */
    private int cameraId;

    private PwSwitch wdrSwitch;
    /**
     * 101 is the small size and is used when no size button is tapped; middle sets 102 and large
     * sets 103.
     */
    private int unionType = 101;
    private boolean wdrChoose = false;
    private InfoDialog permissionDialog;
    private ImageView problemImage;
    /**
     * ShowUnionPicActivity opens the same asset name for its full-size view.
     */
    private String picFileName = "ptz_pano_demo.jpg";
    private Button smallButton;
    private Button middleButton;
    private Button largeButton;

    private void registerAlarmReceiver() {
        setBarTitle(R.string.union_style_choolse);
        smallButton = (Button) findViewById(R.id.btn_small);
        smallButton.setOnClickListener(this);
        middleButton = (Button) findViewById(R.id.btn_middle);
        wdrSwitch = (PwSwitch) findViewById(R.id.wdr_switch);
        wdrSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean enabled) {
                wdrChoose = enabled;
            }
        });

        problemImage = (ImageView) findViewById(R.id.img_problem_union);
        try {
            InputStream is = getAssets().open(picFileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each side, so a 2000x1000 asset decodes as 1000x500, a
            // quarter of the pixels.
            options.inSampleSize = 2;   //宽高缩小为原来的二分之一
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            problemImage.setBackground(drawable);
        } catch (IOException e) {
            // If the open fails, the preview only lacks its background; the click listener below
            // is still attached.
            e.printStackTrace();
        }
        problemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GotoUnionActivity.this, ShowUnionPicActivity.class);
                // This FromID makes ShowUnionPicActivity show the asset picture without its play
                // button.
                intent.putExtra("FromID", GotoUnionActivity.class.getName());
                startActivity(intent);
                applyEnterAnim();
            }
        });

        middleButton.setOnClickListener(this);
        largeButton = (Button) findViewById(R.id.btn_large);
        largeButton.setOnClickListener(this);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.btn_finish);
    }

    private void cancelLoading() {
        Intent intent = new Intent(this, V2ShakeMashineActivity.class);
        intent.putExtra("device_camera_id", cameraId);
        intent.putExtra("shakemashine_union_type", unionType);
        intent.putExtra("shakemashine_choose_wdr", wdrChoose);
        intent.putExtra("isFromAddFinish", getIntent().getBooleanExtra("isFromAddFinish", false));
        startActivity(intent);
        // Finishing after the start removes this screen from the back stack, so going back from
        // the next screen skips it.
        finish();
        applyEnterAnim();
    }

    private void showPermissionDialog() {
        // The dialog is built once and reused on later taps.
        if (permissionDialog == null) {
            permissionDialog = new InfoDialog(this);
            permissionDialog.setContentText(R.string.permission_storage);
            permissionDialog.setOkButton(R.string.go_to_settings, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    AppFlags.openAppSettings(GotoUnionActivity.this);
                }
            });
            // With the cancel button hidden and outside touches ignored, the settings button is
            // the dialog's only visible way forward.
            permissionDialog.hideCancelButton();
            permissionDialog.setCanceledOnTouchOutside(false);
        }
        permissionDialog.show();
    }

    private void selectSize(int id) {
        // Each case paints the other two buttons in the disabled color and the chosen one in
        // primary, so exactly one looks selected.
        switch (id) {
            case R.id.btn_small:
                largeButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                middleButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                smallButton.setBackgroundColor(getResources().getColor(R.color.color_primary));
                unionType = 101;
                break;
            case R.id.btn_middle:
                largeButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                smallButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                middleButton.setBackgroundColor(getResources().getColor(R.color.color_primary));
                unionType = 102;
                break;
            case R.id.btn_large:
                middleButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                smallButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                largeButton.setBackgroundColor(getResources().getColor(R.color.color_primary));
                unionType = 103;
                break;
        }
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_finish:
                // The permission is checked each time finish is tapped, not once at startup.
                if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
                    cancelLoading();
                } else {
                    //弹权限出来确认，如果已拒绝，那么提示去设置权限。
                    if (AppFlags.isStorageDenied()) {
                        showPermissionDialog();
                    } else {
                        // 100 is the callback id that onPermissionResult requires back.
                        requestPermission(this, PermissionHelper.PermissionType.Storage, 100);
                    }
                }
                break;
            case R.id.btn_small:
                selectSize(R.id.btn_small);
                break;
            case R.id.btn_middle:
                selectSize(R.id.btn_middle);
                break;
            case R.id.btn_large:
                selectSize(R.id.btn_large);
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onPermissionResult(boolean success, int callbackId) {
        // A denial, or a result for another id, leaves the screen. A grant does nothing here, so
        // the user taps finish again to proceed.
        if (!success || callbackId != 100) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goto_union);

        // With no current account the screen closes right away, before the permission listener,
        // extras and views are set up.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }

        registerPermissionListener(this);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        registerAlarmReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerPermissionListener in onCreate.
        unregisterPermissionListener(this);
    }
}
