/*
 * Settings screen holding two CheckGroup option lists, filled by registerAlarmReceiver after
 * onCreate has set the layout. Each group gets a CheckOptionWrapper with five fixed labels and a
 * preset group of checked positions. Tapping the user icon shows or hides the user group. The
 * phone group has no toggle, and the user layout is looked up but given no behavior.
 */
package com.pelrelio.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.checkBox.option.CheckOptionWrapper;

import java.util.Arrays;

public class LoggerSetActivity extends BaseActivity {
    CheckGroup userGroup;
    CheckGroup phoneGroup;
    ImageView userIcon;
    RelativeLayout userLayout;

    private void registerAlarmReceiver() {
        setBarTitleText("日志记录配置");

        userGroup = (CheckGroup) findViewById(R.id.userGroup);
        CheckOptionWrapper wrapper = new CheckOptionWrapper();
        wrapper.setOptions(Arrays.asList("22", "33", "44", "55", "66"));
        // Positions 1, 2 and 4 of the five options start out checked; the phone group below
        // presets 2 and 4.
        wrapper.setCheckedPositions(new Integer[]{1, 2, 4});
        userGroup.setOptionWrapper(wrapper);

        userIcon = (ImageView) findViewById(R.id.iv_user);
        userLayout = (RelativeLayout) findViewById(R.id.lv_user);
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userGroup.getVisibility() == View.VISIBLE) {
                    // GONE rather than INVISIBLE, so the hidden group takes no space and the views
                    // below move up.
                    userGroup.setVisibility(View.GONE);
                } else {
                    userGroup.setVisibility(View.VISIBLE);
                }
            }
        });
        phoneGroup = (CheckGroup) findViewById(R.id.phoneGroup);
        CheckOptionWrapper phoneWrapper = new CheckOptionWrapper();
        phoneWrapper.setOptions(Arrays.asList("ee", "rr", "33", "tt", "yy"));
        phoneWrapper.setCheckedPositions(new Integer[]{2, 4});
        phoneGroup.setOptionWrapper(phoneWrapper);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logger_set);
        registerAlarmReceiver();
    }
}
