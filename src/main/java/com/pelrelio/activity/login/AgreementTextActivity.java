/*
 * Picks a title and text resource pair from the extra, then shows the text after PrivacyText has
 * replaced its placeholders. Any value other than the privacy or cloud-terms keys, including a
 * missing extra, falls through to the agreement.
 */
package com.pelrelio.activity.login;

import android.os.Bundle;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.PrivacyText;

/**
 * Shows the user agreement, the privacy policy or the cloud terms, chosen by the "from_key" extra
 * ("from_agreement", "from_privacy", "cloudterms").
 */
public class AgreementTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_text);
        findAndBindClick(R.id.btn_bar_back);
        String from = getIntent().getStringExtra("from_key");
        int titleId;
        int textId;
        // Calling equals on the constant keeps a missing extra (null) from throwing.
        if ("from_privacy".equals(from)) {
            titleId = R.string.privacy;
            textId = R.string.privacy_text;
        } else if ("cloudterms".equals(from)) {
            titleId = R.string.cloud_terms;
            textId = R.string.cloud_terms_text;
        } else {
            titleId = R.string.agreement;
            textId = R.string.agreement_text;
        }
        setBarTitle(titleId);
        TextView textView = (TextView) findViewById(R.id.tv_agreement_text);
        // The string resource is shown only after placeholder replacement, never in its raw form.
        textView.setText(PrivacyText.replacePrivacyPlaceholders(this, getString(textId)));
    }

    @Override
    protected void onViewClick(int id) {
        if (id == R.id.btn_bar_back) {
            onBackPressed();
        }
    }
}
