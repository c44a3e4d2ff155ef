/*
 * Parses the country list once and builds display rows from it, keeping the entries, the items and
 * the names aligned by index with the ListView. A tap maps its position back to a name and a code.
 * The name is always returned to the caller. When relocation is requested, the code is also stored
 * in preferences and then either handed to a fresh SDK start through the init service or sent in a
 * relocate request that must succeed before the screen closes.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.CountryItem;
import com.pelrelio.myutil.country.CountryCodeEntry;
import com.pelrelio.service.XmInitMsgService;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Country picker over assets countryMap.xml. Returns result 101 with "countryname" (the display name). With
 * "isNeedToLocation" the choice also becomes the app's country (pref keyCountryPolitical) and the SDK is relocated
 * to it, or initialised with it when not yet inited.
 */
public class ChoiseCountryCode extends BaseActivity {
    /**
     * Parsed entries in list order. The row's code is read from here by tapped position.
     */
    private List<CountryCodeEntry> countryList = new ArrayList<>();
    /**
     * Built in the same loop as the names, so index i in all three lists is the same country.
     */
    private List<CountryItem> countryItems = new ArrayList<>();
    private boolean needToLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choise_country);
        setBarTitle(R.string.country);
        needToLocation = getIntent().getBooleanExtra("isNeedToLocation", false);
        // A parse failure is only logged; the empty list then gives an empty screen.
        try {
            countryList = XmlParser.parseList(this, "countryMap.xml", CountryCodeEntry.class, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<String> names = new ArrayList<>();
        for (CountryCodeEntry entry : countryList) {
            countryItems.add(new CountryItem(entry.getKey(), entry.getName()));
            names.add(entry.getName());
        }
        ListView listView = (ListView) findViewById(R.id.lv_country);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCountryChosen(position);
            }
        });
    }

    private void onCountryChosen(int position) {
        final String name = countryItems.get(position).getName();
        // Both lists are indexed by the tapped position, which relies on the adapter holding the
        // names in this same order.
        String code = countryList.get(position).getCode();
        // Without relocation the choice is only reported back and nothing is stored.
        if (!needToLocation) {
            finishWithCountry(name);
            return;
        }
        // Written before either branch runs, so it stays stored even if relocation later fails.
        putString2("keyCountryPolitical", code);
        if (!xmSystem.isInited()) {
            // loginFlag is cleared before the service starts, and the screen closes at once
            // without waiting for initialisation.
            XmInitMsgService.loginFlag = false;
            startService(new Intent(this, XmInitMsgService.class));
            finishWithCountry(name);
            return;
        }
        showLoadingWithoutCancel();
        // The returned server code is not used. Only success closes the screen with the name;
        // failure leaves it open for another choice.
        xmSystem.xmReLocateCountry(code, new OnXmListener<String>() {
            @Override
            public void onSuc(String serverCode) {
                hideLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWithCountry(name);
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(ChoiseCountryCode.this, R.string.operate_err);
                }
            }
        });
    }

    private void finishWithCountry(String name) {
        Intent data = new Intent();
        data.putExtra("countryname", name);
        // Result code 101 carries the display name, not the code.
        setResult(101, data);
        onBackPressed();
    }

    @Override
    protected void onViewClick(int id) {
        if (id == R.id.btn_bar_back) {
            onBackPressed();
        }
    }
}
