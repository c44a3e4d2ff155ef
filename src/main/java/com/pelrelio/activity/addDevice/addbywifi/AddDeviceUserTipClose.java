/*
 * Guides the network-configuration step of adding a device. Before the user may continue, it
 * checks that the account's current server matches the server mapped from the user's country.
 * onCreate reads the Wi‑Fi extras, loads the country table from countryMap.xml and calls
 * detectLocation. detectLocation turns a stored or freshly located country into targetServerCode.
 * Dialogs offer to relocate the account when that code differs from xmGetServerCode. goNextStep
 * opens the config-search screen (request 10101) only once that check passes and the last lookup
 * did not fail, and the child's result is then mapped to this screen's result.
 */
package com.pelrelio.activity.addDevice.addbywifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceConfigSearchActivity;
import com.pelrelio.activity.login.ChoiseCountryCode;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.model.CountryItem;
import com.pelrelio.myutil.country.CountryCodeEntry;
import com.pelrelio.myutil.country.LocationHelper;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceUserTipClose extends BaseActivity implements
		View.OnClickListener, ErrorCallback {

	/**
	 * Wi‑Fi name, password and key type come from the launching intent or the saved state, and are
	 * only forwarded to the config-search screen.
	 */
	private String ssid, psw;
	private String keyType;
	/**
	 * Both lists hold the same countryMap.xml entries: each CountryItem takes an entry's key and
	 * name, so the name-to-code lookups join the two lists on key.
	 */
	private List<CountryCodeEntry> countryCodeList = null;
	private List<CountryItem> countryList = null;
	private TextView countryNameView;
	/**
	 * Server code that the chosen or located country resolves to; null turns off the server check
	 * in cancelLoading.
	 */
	private String targetServerCode;
	/**
	 * Starts false, so a screen where no relocateByCountry lookup has run yet can proceed
	 * directly.
	 */
	private boolean parseFailed=false;

	/**
	 * Binds the back and next buttons to onClick and makes the country label open the country
	 * picker with request code 100, whose answer arrives in onActivityResult.
	 */
	public void registerAlarmReceiver() {
		findAndBindClick(R.id.btn_bar_back);
		Button nextButton = (Button) findViewById(R.id.btn_set_net_next);
		nextButton.setOnClickListener(this);
		TextView tv_bar_title = (TextView) findViewById(R.id.tv_bar_title);
		tv_bar_title.setText(R.string.network_configuration);
		
		countryNameView = (TextView) findViewById(R.id.tv_countryname);
		countryNameView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(AddDeviceUserTipClose.this, ChoiseCountryCode.class);
				startActivityForResult(intent2, 100);
				applyEnterAnim();
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger2.debug("activity", "setwifi onActivityResult "+requestCode+" "+resultCode);
		// Results from the config-search screen: 2, 3 and 5 all report 2 to the caller, 1 is
		// passed through, 6 and 7 close without setting a result, and any other code keeps this
		// screen open.
		if (requestCode == 10101) {
			switch (resultCode) {
			case 3: 
				this.setResult(2);
				finish();
				break;
			case 2: 
			case 5: 
				this.setResult(2);
				finish();
				break;
			case 1:
				this.setResult(1);
				finish();
				break;
			case 6: 
			case 7:
				finish();
				applyExitAnim();
				break;
			}
	} else if (requestCode == 100) {   //选择所在地
		switch (resultCode) {
		case 101:
			// Only result 101 carries the picked name, in the countryname extra; other results
			// leave the label and the server check unchanged.
			setCountryName(data.getStringExtra("countryname"));
			break;
		default:
			break;
		}
	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The label update is posted through handler; the country is then resolved with needDiff
	 * false, so a failure here only sets parseFailed and logs.
	 */
	public void setCountryName(final String countryName) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				countryNameView.setText(countryName);
			}
		});
		relocateByCountry(countryName, false);
	}

	@Override
	public boolean handleError(int errId, int errCode) {
		return false;
	}

	
	/**
	 * Resolves a country name, passed as given rather than converted to a code, into a server code
	 * stored in targetServerCode. With needSaveCountryCode set, the result is cached under
	 * keycountry2servecode plus the name, which detectLocation reads on later runs. A result that
	 * differs from comesServerCode raises the relocate dialog. On error only the loading indicator
	 * is hidden, and targetServerCode keeps its previous value.
	 */
	private void parseCountryCode(final String countryName,final String comesServerCode,final boolean needSaveCountryCode){
		AppLog.log("add process:beginParseCountryCode");
		xmSystem.xmParseCountryCodeToServerCode(this, countryName,
				new OnXmListener() {

					@Override
					public void onSuc(Object t) {
						onSuccess((String)t);
					}
					
					public void onSuccess(String data) {
						targetServerCode=data;
						AppLog.log("add process:beginParseCountryCode suc:{}",data);
						if(needSaveCountryCode) {
							AddDeviceUserTipClose.this.putString2("keycountry2servecode"+countryName, data);
						}
						if (!data.equals(comesServerCode)) {
							showMustRelocateDialog();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									countryNameView.setText(getCountryNameByCode(countryName));
								}
							});
						}
						hideLoading();
						AppLog.log("add process:beginParseCountryCode over closeLoadingDialog");
					}

					@Override
					public void onErr(XmErrInfo data) {
						AppLog.log("add process:beginParseCountryCode err");
						hideLoading();
					}
				});
	}
	
	/**
	 * parseFailed records whether the last resolution failed. While it is true, goNextStep retries
	 * this method instead of moving on. needDiff only decides whether handleError runs and
	 * which message is logged.
	 */
	private void relocateByCountry(final String countryName, final boolean needDiff) {
		// Unlike parseCountryCode, the name is first mapped to a country code, which falls back to
		// CN when the name is not in the table.
		final String countryCode = getServerCodeByCountry(countryName);
		showLoadingWithoutCancel();
		Logger2.debug("Reloc", "===changeLocTogetServerCode=======");
		xmSystem.xmParseCountryCodeToServerCode(this, countryCode, new OnXmListener() {
			@Override
			public void onSuc(Object o) {
				onSuccess((String) o);
			}
			
			public void onSuccess(String data) {
				parseFailed = false;
				targetServerCode = data;
				// The result is compared with the server in use now, not with a passed-in code; a
				// mismatch offers the re-login dialog, which can switch servers or be cancelled.
				if (!data.equals(xmSystem.xmGetServerCode())) {
					Logger2.debug("Reloc", "===showMustReLoginDialog=======");
					showMustReLoginDialog(countryName);
				}
				hideLoading();
			}
			@Override
			public void onErr(XmErrInfo data) {
				parseFailed = true ;
				if(needDiff) {
					handleError(data.errId,data.errCode);
					AppLog.log("add process:beginParseCountryCode err failafter");
				} else {
					AppLog.log("add process:beginParseCountryCode err failbefore");
				}
				
				hideLoading();
			}
		});
	}

	/**
	 * Builds countryList anew on each call, one CountryItem per parsed entry, in file order.
	 */
	private void loadCountryList() {
		try {
			countryCodeList = null;
			countryList = new ArrayList<CountryItem>();
			countryCodeList = XmlParser.parseList(this,
					"countryMap.xml",
					CountryCodeEntry.class, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (CountryCodeEntry countryCodeEntry : countryCodeList) {
			CountryItem countryItem = new CountryItem(
					countryCodeEntry.getKey(),
					countryCodeEntry.getName());
			countryList.add(countryItem);
		}
	}
	
	/**
	 * 检测用户所在地
	 */
	private void detectLocation(){
		// Loading stays up until one of the branches below, or the async callback it starts, hides
		// it.
		showLoadingWithoutCancel();
		// keyCountryPolitical holds the country name saved by beginLocation; the next lookup reads
		// the server code that parseCountryCode cached for that name.
		String countryPolitical=getPrefString("keyCountryPolitical", "");
		String locationCountry=getPrefString("keycountry2servecode"+countryPolitical, "");
		String sysServercode=xmSystem.xmGetServerCode();
		String loginUserCountryCode = xmSystem.xmGetUserLoginCountry();
		int serverCodeType=xmSystem.xmGetServercodeConfigType();
		// An empty login country falls back to CN, so the label always gets some name.
		if(TextUtils.isEmpty(loginUserCountryCode)) {
			loginUserCountryCode = "CN";
		}
		
		AppLog.log("add process:detectLocation "
				+ "locationCountry:{} code:{} sysServercode:{} serverConfigType:{}",
				countryPolitical,locationCountry,
				sysServercode,serverCodeType);
		countryNameView.setText(getCountryNameByCode(loginUserCountryCode));
		// Server config type 3 skips every location check and leaves targetServerCode null, so
		// cancelLoading does not block.
		if(serverCodeType==3) {
			hideLoading();
			return ;
		}
		// The order matters: with no stored country a fresh location lookup starts, and a stored
		// country without a cached code needs a server resolution. Only when both are present can
		// the check run synchronously.
		if(TextUtils.isEmpty(countryPolitical)) {
			beginLocation(sysServercode);
			return ;
		}
		if(TextUtils.isEmpty(locationCountry)) {
			parseCountryCode(countryPolitical,sysServercode,true);
			return ;
		}
		targetServerCode=locationCountry;
		if(!locationCountry.equals(sysServercode)) {
			showMustRelocateDialog();
		}
		hideLoading();
	}

	/**
	 * Joins name to code: finds the CountryItem whose name matches, then the entry with the same
	 * key, and returns that entry's code; a name absent from countryMap.xml returns CN.
	 */
	private String getServerCodeByCountry(String countryName) {
		String serverCode = "CN";
		for (CountryItem countryItem : countryList) {
			if (countryName.equals(countryItem.getName())) {
				for (CountryCodeEntry countryCodeEntry : countryCodeList) {
					if (countryItem.getKey().equals(
							countryCodeEntry.getKey())) {
						return countryCodeEntry.getCode();
					}
				}
			}
		}
		return serverCode;
	}
	
	private void showMustRelocateDialog(){
		Logger2.warn("AddDeviceUserTip", "showMustRelocateDialog switchServer"+Logger2.getCallStack());
		AppLog.log("add process:showMustRelocateDialog");
		Logger2.debug("Reloc", "===showMustRelocateDialog=======");
		// Posted through handler because it is called from async callbacks; the dialog cannot be
		// cancelled and its only button relocates to the stored country.
		handler.post(new Runnable() {
			@Override
			public void run() {
				InfoDialog dialog = new InfoDialog(getUiContext());
				dialog.setCancelable(false);
				dialog.setContentText(R.string.add_relocate_tip).setOkButton(R.string.login_again,new InfoDialog.ConfirmListener() {
					@Override
					public void onConfirm() {
						relocateToCurrentLocation();
					}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * Relocates using the stored located country name; on success the new code is saved under
	 * keyServerCodeDev and the screen closes without setting a result.
	 */
	private void relocateToCurrentLocation(){
		Logger2.debug("Reloc", "===toCurLocation=======");
		showLoadingWithoutCancel();
		xmSystem.xmReLocateCountry(getPrefString("keyCountryPolitical", ""),
				new OnXmListener<String>() {
				
				@Override
				public void onSuc(String t) {
					onSuccess(t);
				}

				public void onSuccess(String data) {
					Logger2.debug("Reloc", "===onSuc=======");
					putString2("keyServerCodeDev", data);
					finish() ;
				}

				@Override
				public void onErr(XmErrInfo data) {
					Logger2.debug("Reloc", "===XmErrInfo=======" +data.toString());
					if(!handleError(data.errId,data.errCode)) {
						ToastUtils.showShort(AddDeviceUserTipClose.this, R.string.operate_err);
					}
					hideLoading();
					// A failure reopens the non-cancellable dialog, so the user is prompted again
					// until relocation succeeds.
					handler.post(new Runnable() {
						@Override
						public void run() {
							showMustRelocateDialog();
						}
					});
					AppLog.log("add process:xmReLocateCountry err "
							+ "discribe:{} errCode:{} errId:{}",
							data.discribe , data.errCode,data.errId );
				}
			});
	
	}
	
	/**
	 * 进行位置检测
	 * */
	private  void beginLocation(final String comesServerCode){
		AppLog.log("add process:beginLocation");
		LocationHelper.requestCountryCode(this, new LocationHelper.LocationCallback() {
			@Override
			public void onLocated(String countryName) {
				AppLog.log("add process:getCountryFromLocation  suc:{}",countryName);
				if(TextUtils.isEmpty(countryName)){
					hideLoading();
				}else{
					parseCountryCode(countryName,comesServerCode,true);
					putString2("keyCountryPolitical", countryName);
				}
			}

			@Override
			public void onFailed(int errcode) {
				AppLog.log("add process:getCountryFromLocation  err:{}",errcode);
				hideLoading();
			}
		});
	}
	

	/**
	 * Switches the account to serverCode; on success it saves the code under keyServerCodeDev and
	 * reports result 2 to the caller.
	 */
	private void sysRelocate(final String serverCode){
		showLoadingWithoutCancel();
		Logger2.debug("Reloc", "===sysRelocate=======" +serverCode);
		if(!xmSystem.xmReLocateCountry(serverCode, new OnXmListener<String>() {
			@Override
			public void onSuc(String t) {
				onSuccess(t);
			}
			
			public void onSuccess(String data) {
				putString2("keyServerCodeDev", data);
				Logger2.debug("Reloc", "===onSuc(=======");
				setResult(2);
				finish();
			}

			@Override
			public void onErr(XmErrInfo data) {
				Logger2.debug("Reloc", "===onErr(=======" +data.toString());
				if(!handleError(data.errId,data.errCode)) {
					ToastUtils.showShort(AddDeviceUserTipClose.this, R.string.operate_err);
				}
				hideLoading();
			}
		})) {
			hideLoading();
		}
	}
	
	/**
	 * Works in the reverse direction of getServerCodeByCountry: matches the entry by code, then
	 * the item by key, and falls back to a fixed default name when no entry matches.
	 */
	private String getCountryNameByCode(final String countryCode) {
		String countryName = "中国";
		for (CountryCodeEntry countryCodeEntry : countryCodeList) {
			if (countryCode.equals(countryCodeEntry.getCode())) {
				for (CountryItem countryItem : countryList) {
					if (countryCodeEntry.getKey().equals(
							countryItem.getKey())) {
						return countryItem.getName();
					}
				}
			}
		}
		return countryName;
	}

	/**
	 * Unlike showMustRelocateDialog, this dialog can be dismissed. OK switches the server to the
	 * chosen country's code, while Cancel restores the label and targetServerCode from the stored
	 * located country.
	 */
	public void showMustReLoginDialog(final String countryName) {
		Logger2.warn("AddDeviceUserTip", "showMustReLoginDialog switchServer");
		handler.post(new Runnable() {
			@Override
			public void run() {
				InfoDialog dialog = new InfoDialog(getUiContext());
				dialog.setCancelable(false);
				dialog.setContentText(R.string.add_relocate_tip).setOkButton(R.string.login_again,new InfoDialog.ConfirmListener() {
					@Override
					public void onConfirm() {
						String serverCode = getServerCodeByCountry(countryName);
						sysRelocate(serverCode);
					}
				})
				.setCancelButton(R.string.cancel,new InfoDialog.CancelListener() {
					@Override
					public void onCancel() {
						String countryPolitical=getPrefString("keyCountryPolitical", "");
						countryNameView.setText(getCountryNameByCode(
								countryPolitical));
						String cachedServerCode = getPrefString("keycountry2servecode"+countryPolitical,"");
						// An empty cache becomes null, so cancelLoading stops blocking instead of
						// comparing against an empty code.
						targetServerCode = TextUtils.isEmpty(cachedServerCode) ? null : cachedServerCode;
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Shows the relocate dialog and returns false when a target server is known and differs from
	 * the current one; a null target always passes.
	 */
	public boolean cancelLoading(){
		Logger2.debug("CheckServer", "mCurTargetServercode :"+targetServerCode);
		if(targetServerCode != null && !targetServerCode.equals(xmSystem.xmGetServerCode())){
			AppLog.log("add process:checkServer must relocate");
			showMustRelocateDialog();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * There are three outcomes. A server mismatch stops with the relocate dialog, and a failed
	 * last lookup is retried from the label text with needDiff true. Otherwise the config-search
	 * screen opens with the Wi‑Fi extras.
	 */
	public void goNextStep(){
		if(!cancelLoading()){
			hideLoading();
			return ;
		}
		if(!parseFailed) {   //未失败
			AppLog.log("add process:NextStep goto AddDeviceConfigSearchActivity 1");
			try {
				Intent configIntent = new Intent(this,
						AddDeviceConfigSearchActivity.class)
						.putExtra("ssid", ssid).putExtra("psw", psw)
						.putExtra("keyType", keyType);
				// Request code 10101 routes the result to the first branch of onActivityResult.
				startActivityForResult(configIntent, 10101);
				applyEnterAnim();
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.log("add process:goto exception");
			}
			AppLog.log("add process:NextStep goto AddDeviceConfigSearchActivity 2");
		} else {
			AppLog.log("parseFail nextStep");
			relocateByCountry(countryNameView.getText().toString(),true);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_back:
			onBackPressed();
			break;
		case R.id.btn_set_net_next:
			showLoadingWithoutCancel();
			goNextStep();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an initialised system and a signed-in account, the screen closes before
		// inflating any layout.
		if (!xmSystem.isInited() || xmSystem.xmGetCurAccount() == null) {  
			finish();
			return;
		}
		setContentView(R.layout.activity_add_device_user_tip_close);
		
		Intent intent = getIntent();
		ssid = intent.getStringExtra("ssid");
		psw = intent.getStringExtra("psw");
		keyType = intent.getStringExtra("keyType");
		
		// 参数缺失时从保存的状态中恢复
		if((ssid == null || keyType == null) && savedInstanceState != null){
			ssid = savedInstanceState.getString("ssid");
			psw = savedInstanceState.getString("psw");
			keyType = savedInstanceState.getString("keyType");
		}
		
		registerErrorCallback(this);

		registerAlarmReceiver();
		
		// The country table must be loaded before detectLocation, whose label and code lookups
		// iterate over it.
		loadCountryList();
		detectLocation();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger2.info("activity", "config onSaveInstanceState");

		super.onSaveInstanceState(outState);
		// These keys match the ones onCreate reads back when the intent lacks ssid or keyType.
		outState.putString("ssid", ssid);
		outState.putString("psw", psw);
		outState.putString("keyType", keyType);
	}

}
