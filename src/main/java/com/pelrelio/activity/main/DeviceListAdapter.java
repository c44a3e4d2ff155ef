/*
 * Binds each camera row of the device list and routes row button taps to a DeviceActionListener
 * set by the host. For each row, bindView resets the name, online status, thumbnail, setting icon,
 * alarm switch and cloud entry from the CameraItem, the DeviceManager feature and permission
 * checks, and the cloudStates map. Later steps in bindView override earlier ones, such as the
 * server check forcing offline text and the shared-list flag hiding share, alarm and cloud.
 * setCloudStates swaps the map and triggers a full rebind. viewPositions records which row view
 * last showed each position so getViewAt can find it.
 */
package com.pelrelio.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.CameraItem;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.image.BitmapLoader;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.widget.adapter.CommonAdapter;
import com.pelrelio.widget.adapter.ViewHolder;
import com.pelrelio.widget.img.RoundImgView;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.utils.BitmapUtil;
import com.nordaren.utils.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends CommonAdapter<CameraItem> {
    private DeviceActionListener listener;
    /**
     * When true, rows offer settings rather than reset while offline, and bindView hides share,
     * alarm and cloud for every row.
     */
    private boolean isSharedList;
    /**
     * Cloud state per camera id, read only in bindView. Missing ids count as below every threshold
     * there, so their cloud point and layout stay hidden except where firmware support alone shows
     * the layout.
     */
    Map<Integer, Integer> cloudStates = new HashMap<>();
    /**
     * Base directory handed to CacheDirUtil.getCameraDir when building the cached thumbnail path
     * for devices of type 2.
     */
    private String thumbnailDir;

    public DeviceListAdapter(Context context, List<CameraItem> datas, boolean shared, String dir) {
        super(context, datas, R.layout.item_main_devicelist);
        this.isSharedList = shared;
        this.thumbnailDir = dir;
    }

    /**
     * Row view mapped to the position it was last bound to. Recycled views are rebound and
     * overwrite their entry, so each key always holds its latest position.
     */
    HashMap<View, Integer> viewPositions = new HashMap<>();

    /**
     * Scans every entry and returns the first view whose stored position equals the argument,
     * comparing unboxed ints. Returns null when no bound view holds that position.
     */
    public View getViewAt(int position) {
        for (Map.Entry<View, Integer> entry : viewPositions.entrySet()) {
            if (entry.getValue() == position) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindView(ViewHolder holder, final CameraItem item, int position) {
        // Recorded before anything else so getViewAt can find this view even if a later step
        // throws.
        viewPositions.put(holder.getItemView(), position);
        TextView nameText = (TextView) holder.getView(R.id.dev_name);
        TextView fromUser = (TextView) holder.getView(R.id.dev_from_user);
        TextView devOnlineText = (TextView) holder.getView(R.id.dev_online_text);
        ImageView devOnlineImg = (ImageView) holder.getView(R.id.dev_online_img);
        FrameLayout devThumbnail = (FrameLayout) holder.getView(R.id.dev_thumbnail_fram);
        final ImageView anotherServerTv = (ImageView) holder.getView(R.id.iv_another_server);
        ImageView shakeMachine = (ImageView) holder.getView(R.id.dev_shakemashine);
        ImageView alarmSwitch = (ImageView) holder.getView(R.id.dev_alarm_switch);
        ImageView ivShakeGuideThumbnail = (ImageView) holder.getView(R.id.iv_shake_guide_thumbnail);
        if (!DeviceManager.getInstance().xmCheckFeature(XmFeatureAction.Feature_360union, item.getDevice().getmCameraId())) {
            shakeMachine.setVisibility(View.GONE);
        } else {
            shakeMachine.setVisibility(View.VISIBLE);
        }
        ImageView delete = (ImageView) holder.getView(R.id.dev_delete);
        ImageView share = (ImageView) holder.getView(R.id.dev_share);
        ImageView setting = (ImageView) holder.getView(R.id.dev_setting);
        RelativeLayout cloudLayout = (RelativeLayout) holder.getView(R.id.rl_dev_cloud);
        ImageView cloud = (ImageView) holder.getView(R.id.dev_cloud);
        ImageView cloudPoint = (ImageView) holder.getView(R.id.img_cloud_point);
        RelativeLayout rlPlay = (RelativeLayout) holder.getView(R.id.dev_play);
        final int cameraId = item.getDevice().getmCameraId();
        // Each click handler checks listener at tap time, so taps before setListener are ignored
        // rather than failing.
        shakeMachine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShakeClick(item);
                }
            }
        });
        cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloudClick(item);
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete(cameraId);
                }
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShare(cameraId, item.getDevice().getmUuid());
                }
            }
        });
        // Target depends on state at tap time, not bind time. Online always opens settings.
        // Offline opens settings on a shared list and reset otherwise, matching the icon chosen
        // further down.
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (item.isOnline()) {//在线
                        listener.onSettingClick(item);
                    } else {//离线
                        if (isSharedList) {
                            listener.onSettingClick(item);
                        } else {
                            listener.onResetClick(item);
                        }
                    }
                }
            }
        });
        rlPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayClick(item);
                }
            }
        });

        // Owner type 1 names may carry a sharer after the first '@'. For example "Door@owner"
        // shows "Door" and share_from followed by StringUtil.formatName("owner").
        if (item.getDevice().getmOwnerType() == 1) {
            String str = item.getDevice().getmName();
            int index = 0;
            for (index = 0; index < str.length(); index++) {
                if (str.charAt(index) == '@') {
                    break;
                }
            }
            // no '@' found: show the whole name
            if (index >= str.length()) {
                index = 0;
            }
            if (index != 0) {
                nameText.setText(str.substring(0, index));
                fromUser.setVisibility(View.VISIBLE);
                fromUser.setText(context.getString(R.string.share_from) + StringUtil.formatName(str.substring(index + 1, str.length())));
            } else {
                nameText.setText(str);
                fromUser.setVisibility(View.GONE);
            }

        } else {
            nameText.setText(item.getDevice().getmName());
            fromUser.setVisibility(View.GONE);
        }
        if (item.isOnline()) {//在线状态
            setting.setImageResource(R.drawable.dev_setting_main);
            setting.setColorFilter(context.getResources()
                    .getColor(R.color.color_icon_primary), PorterDuff.Mode.SRC_IN);
            devOnlineText.setText(R.string.equipment_online);
            devOnlineText.setTextColor(context.getResources().getColor(R.color.color_primary_grey));
            devOnlineImg.setImageResource(R.drawable.dev_online);
            // The frame is cleared before adding a child; otherwise each rebind of a recycled row
            // would stack another thumbnail view.
            if (TextUtils.isEmpty(item.getThumbnailPath())) {
                devThumbnail.removeAllViews();
                ImageView defaultThumbnail = new ImageView(context);
                defaultThumbnail.setImageResource(R.drawable.camera_online_default);
                defaultThumbnail.setColorFilter(context.getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
                devThumbnail.addView(defaultThumbnail);
            } else {
                File thumbnailFile = new File(item.getThumbnailPath());
                devThumbnail.removeAllViews();
                RoundImgView roundImgView = new RoundImgView(context);
                ImageLoader.with(context).load(thumbnailFile).into(roundImgView);
                devThumbnail.addView(roundImgView);
            }
            // For type 2 devices the cached file is <camera dir>/<cameraId>.jpg. When present, it
            // is drawn faded to 30% alpha behind lighter status text; otherwise the guide image is
            // filled with plain white.
            if (item.getDevice().getmDevType() == 2) {
                String url = CacheDirUtil.getCameraDir(thumbnailDir, item.getDevice().getmCameraId())  //缩略图
                        + File.separator + item.getDevice().getmCameraId() + ".jpg";
                if (new File(url).exists()) {
                    devOnlineText.setTextColor(context.getResources().getColor(R.color.color_secondary_white));
                    ImageLoader.with(context).load(new File(url))
                            .placeholder(R.color.color_white)
                            .fit()
                            .into(ivShakeGuideThumbnail);
                    ivShakeGuideThumbnail.setAlpha(0.3f);
                } else {
                    ImageLoader.with(context).load(R.color.color_white)
                            .placeholder(R.color.color_white)
                            .fit()
                            .into(ivShakeGuideThumbnail);
                }
            } else {
                ImageLoader.with(context).load(R.color.color_white)
                        .placeholder(R.color.color_white)
                        .fit()
                        .into(ivShakeGuideThumbnail);
            }
        } else {//离线状态
            devOnlineText.setText(R.string.equipment_offline);
            devOnlineText.setTextColor(context.getResources().getColor(R.color.color_primary_grey));
            devOnlineImg.setImageResource(R.drawable.dev_offline);
            // Offline owned devices get the reset icon, and shared ones keep the settings icon,
            // mirroring the click handler above.
            if (isSharedList) {
                setting.setImageResource(R.drawable.dev_setting_main);
                setting.setColorFilter(context.getResources()
                        .getColor(R.color.color_icon_primary), PorterDuff.Mode.SRC_IN);
            } else {
                setting.setImageResource(R.drawable.add_reset);
                setting.setColorFilter(context.getResources()
                        .getColor(R.color.color_icon_primary), PorterDuff.Mode.SRC_IN);
            }
            if (TextUtils.isEmpty(item.getThumbnailPath())) {
                devThumbnail.removeAllViews();
                ImageView defaultThumbnail = new ImageView(context);
                defaultThumbnail.setImageResource(R.drawable.camera_offline_default);
                devThumbnail.addView(defaultThumbnail);
            } else {
                File thumbnailFile = new File(item.getThumbnailPath());
                devThumbnail.removeAllViews();
                RoundImgView roundImgView = new RoundImgView(context);
                // Unlike the online branch, the offline thumbnail shows the offline default
                // drawable while the file loads.
                ImageLoader.with(context).load(thumbnailFile).placeholder(context.getResources()
                        .getDrawable(R.drawable.camera_offline_default)).into(roundImgView);
                devThumbnail.addView(roundImgView);
            }
            if (item.getDevice().getmDevType() == 2) {
                String url = CacheDirUtil.getCameraDir(thumbnailDir, item.getDevice().getmCameraId())  //缩略图
                        + File.separator + item.getDevice().getmCameraId() + ".jpg";
                if (new File(url).exists()) {
                    devOnlineText.setTextColor(context.getResources().getColor(R.color.color_secondary_white));
                    // Loads via the scaled decoder, passing the path both as decoder parameter and
                    // as second argument. The decoder is held weakly while the adapter keeps the
                    // strong reference in scaledFileDecoder.
                    ImageLoader.with(context).load(new WeakReference<BitmapLoader>(scaledFileDecoder), url, url)
                            .placeholder(R.color.color_white)
                            .fit()
                            .into(ivShakeGuideThumbnail);
                    ivShakeGuideThumbnail.setAlpha(0.3f);
                } else {
                    ImageLoader.with(context).load(R.color.color_white)
                            .placeholder(R.color.color_white)
                            .fit()
                            .into(ivShakeGuideThumbnail);
                }
            } else {
                ImageLoader.with(context).load(R.color.color_white)
                        .placeholder(R.color.color_white)
                        .fit()
                        .into(ivShakeGuideThumbnail);
            }
        }

        // Runs after the online branch on purpose: a device not on the common server is shown
        // offline even when item.isOnline() is true, and gets the extra server icon.
        if (DeviceManager.getInstance().xmCheckDevIsCommonServer(item.getDevice().getmCameraId())) {
            anotherServerTv.setVisibility(View.GONE);
        } else {
            anotherServerTv.setVisibility(View.VISIBLE);
            devOnlineText.setText(R.string.equipment_offline);
            devOnlineText.setTextColor(context.getResources().getColor(R.color.color_primary_grey));
            devOnlineImg.setImageResource(R.drawable.dev_offline);
        }

        anotherServerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAnotherServerClick(anotherServerTv);
                }
            }
        });

        // States -1 and 0 both show the on icon and 1 shows the off icon. Any other value changes
        // neither the icon nor the listener.
        if (item.getAlarmState() == -1) {//打开
            alarmSwitch.setImageResource(R.drawable.alarm_switch_on);
            alarmSwitch.setColorFilter(context.getResources()
                    .getColor(R.color.color_icon_primary));
            alarmSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAlarmClick(item);
                    }
                }
            });
        } else if (item.getAlarmState() == 0) {
            alarmSwitch.setImageResource(R.drawable.alarm_switch_on);
            alarmSwitch.setColorFilter(context.getResources()
                    .getColor(R.color.color_icon_primary));
            alarmSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAlarmClick(item);
                    }
                }
            });
        } else if (item.getAlarmState() == 1) {//关闭
            alarmSwitch.setImageResource(R.drawable.alarm_switch_off);
            alarmSwitch.setColorFilter(context.getResources()
                    .getColor(R.color.color_icon_primary));
            alarmSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAlarmClick(item);
                    }
                }
            });
        }
        // Owner type 2 hides the switch. A shared list hides it again at the end whatever happens
        // here.
        if (item.getDevice().getmOwnerType() == 2) {
            alarmSwitch.setVisibility(View.GONE);
        } else {
            alarmSwitch.setVisibility(View.VISIBLE);
        }
        // Cloud entry is reset to enabled, tinted and hidden before the checks below decide
        // visibility, so a recycled row never keeps the last item's state.
        cloud.setEnabled(true);
        cloud.setColorFilter(context.getResources().getColor(R.color.color_btn_normal),
                PorterDuff.Mode.SRC_IN);
        cloudLayout.setVisibility(View.GONE);
        // The point shows only for state exactly 2, and the two checks below then hide it for
        // owner type 1 and for offline devices.
        if (cloudStates.get(item.getDevice().getmCameraId()) != null
                && cloudStates.get(item.getDevice().getmCameraId()) == 2) {

            cloudPoint.setVisibility(View.VISIBLE);

        } else {
            cloudPoint.setVisibility(View.GONE);
        }
        if (item.getDevice().getmOwnerType() == 1) {
            cloudPoint.setVisibility(View.GONE);
        }
        if(!item.isOnline()){
            cloudPoint.setVisibility(View.GONE);
        }
        // Online: hidden without CloudFile_Buy permission; shown when firmware passes
        // isFirmwareSupported(4, ...); otherwise shown only for state 2 or higher. Offline
        // requires state 4 or higher. For example state 3 shows for an online camera on older
        // firmware but hides when offline.
        if (item.isOnline()) {//在线状态
            if (!DeviceManager.getInstance().xmCheckPermisson(XmPermissonAction.CloudFile_Buy, item.getDevice().getmCameraId())) {
                cloudLayout.setVisibility(View.GONE);
            } else {
                if (FirmwareVersionChecker.isFirmwareSupported(4,
                        DeviceManager.getInstance().xmGetInfoManager(item.getDevice().getmCameraId()).xmGetLocalCameraVersion())) {
                    cloudLayout.setVisibility(View.VISIBLE);
                } else {

                    if (cloudStates.get(item.getDevice().getmCameraId()) == null
                            || cloudStates.get(item.getDevice().getmCameraId()) < 2) {

                        cloudLayout.setVisibility(View.GONE);
                    } else {
                        cloudLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        } else {
            if (cloudStates.get(item.getDevice().getmCameraId()) == null
                    || cloudStates.get(item.getDevice().getmCameraId()) < 4) {
                cloudLayout.setVisibility(View.GONE);
            } else {
                cloudLayout.setVisibility(View.VISIBLE);
            }
        }

        // Applied last so it overrides every visibility decision made above.
        if (isSharedList) {
            share.setVisibility(View.GONE);
            alarmSwitch.setVisibility(View.GONE);
            cloudLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the caller's map itself as cloudStates and rebinds every visible row through
     * notifyDataSetChanged.
     */
    public void setCloudStates(Map<Integer, Integer> cloudMap) {

        this.cloudStates = cloudMap;
        notifyDataSetChanged();

    }

    private FileDecoder fileDecoder = new FileDecoder();

    /**
     * Decodes the file path passed as the first parameter at full size; a non-String first
     * parameter throws ClassCastException.
     */
    private static class FileDecoder implements BitmapLoader {
        @Override
        public Bitmap decode(Object... params) {
            String file = (String) params[0];
            Bitmap bitmap = BitmapFactory.decodeFile(file);
            return bitmap;
        }
    }

    private ScaledFileDecoder scaledFileDecoder = new ScaledFileDecoder();

    /**
     * Decodes the path in params[0], scales it with BitmapUtil.scale, then recycles the full-size
     * decode so only the scaled bitmap stays in memory.
     */
    private static class ScaledFileDecoder implements BitmapLoader {
        @Override
        public Bitmap decode(Object... params) {
            String file = (String) params[0];
            Bitmap bitmap = BitmapFactory.decodeFile(file);
            Bitmap realBitmap = BitmapUtil.scale(bitmap);
            bitmap.recycle();
            return realBitmap;
        }
    }

    /**
     * Callbacks for each row action. Delete and share receive the camera id, share also the device
     * UUID, and the server icon passes its own view.
     */
    public interface DeviceActionListener {
        void onShare(int cameraId, String uuid);

        void onResetClick(CameraItem item);

        void onCloudClick(CameraItem item);

        void onPlayClick(CameraItem item);

        void onAnotherServerClick(View view);

        void onShakeClick(CameraItem item);

        void onDelete(int cameraId);

        void onSettingClick(CameraItem item);

        void onAlarmClick(CameraItem item);
    }
}
