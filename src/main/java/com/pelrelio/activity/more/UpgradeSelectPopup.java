/*
 * Bottom popup offering two app download links and a cancel choice. The four-argument constructor
 * takes a ready content view and wires its click listeners. The activity constructor inflates the
 * layout through it, then sets focus, dismissal on outside touches, a translucent background and
 * the slide-up animation. setUrls must be called before a link row is tapped, because onClick
 * dismisses the popup and then opens the stored URL through the activity.
 */
package com.pelrelio.activity.more;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.nordaren.utils.AppFlags;

public class UpgradeSelectPopup extends PopupWindow implements View.OnClickListener {
    private BaseActivity activity;
    private String googleUrl;
    private String yingyongbaoUrl;
    private View contentView;

    public UpgradeSelectPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.contentView = contentView;
        // initViews runs here, before the activity constructor stores activity. That order works
        // because activity is only read later, in openUrl.
        initViews();
    }

    public UpgradeSelectPopup(BaseActivity activity) {
        this(LayoutInflater.from(activity).inflate(R.layout.window_upgrade_select, null),
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.color_translucent_black)));
        setAnimationStyle(R.style.select_pop_window_from_bottom_style);
    }

    private void initViews() {
        TextView down_way_1 = (TextView) contentView.findViewById(R.id.goto_down_yingyongbao);
        down_way_1.setOnClickListener(this);
        // The shared format string gets 1 and 2 as its argument, which gives the two rows distinct
        // numbered labels.
        down_way_1.setText(String.format(contentView.getContext().getString(R.string.goto_down_apk_at_link), 1));
        TextView down_way_2 = (TextView) contentView.findViewById(R.id.goto_down_google);
        down_way_2.setText(String.format(contentView.getContext().getString(R.string.goto_down_apk_at_link), 2));
        down_way_2.setOnClickListener(this);
        contentView.findViewById(R.id.goto_down_cancel).setOnClickListener(this);
        // Cancel and the root view also route to onClick, but they match no case, so tapping them
        // only dismisses the popup.
        contentView.findViewById(R.id.root).setOnClickListener(this);
    }

    private boolean openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an intent that no installed app can handle would throw, so the resolution check
        // comes first; onClick ignores the false result.
        if (AppFlags.canResolveIntent(activity, intent)) {
            activity.startActivity(intent);
            activity.applyEnterAnim();
            return true;
        } else {
            return false;
        }
    }

    public void setUrls(String googleUrl, String yingyongbaoUrl) {
        this.googleUrl = googleUrl;
        this.yingyongbaoUrl = yingyongbaoUrl;
    }

    @Override
    public void onClick(View v) {
        // Dismissing before the switch closes the popup on every tap, including the link rows.
        dismiss();
        switch (v.getId()) {
            case R.id.goto_down_yingyongbao:
                openUrl(yingyongbaoUrl);
                break;
            case R.id.goto_down_google:
                openUrl(googleUrl);
                break;
        }
    }
}
