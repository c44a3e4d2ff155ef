/*
 * Shows the cloud-service introduction text, with a back button in the title bar. onCreate sets
 * the layout before registerAlarmReceiver, because that method looks views up in it, binds the
 * back button and fills the text from AppFeatures.getCloudManual.
 */
package com.pelrelio.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.AppFeatures;
import com.pelrelio.base.BaseActivity;

public class CloudManulActivity extends BaseActivity {
    private TextView manulText;

    private void registerAlarmReceiver() {
        findAndBindClick(R.id.btn_bar_back);
        setBarTitleText(getResources().getString(R.string.cloud_introduction));
        manulText = (TextView) findViewById(R.id.cloud_manul_text);

        CharSequence text = AppFeatures.getCloudManual(this);

        manulText.setText(text);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_manul);
        registerAlarmReceiver();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; any other click does nothing.
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }
    }
}
