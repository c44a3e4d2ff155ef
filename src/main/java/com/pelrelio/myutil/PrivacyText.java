/*
 * Fills numbered placeholders in privacy-policy text from string resources, and builds day-index
 * file names. The two static methods share no state.
 */
package com.pelrelio.myutil;

import android.content.Context;
import android.text.TextUtils;

import com.pelrelio.R;
import com.pelrelio.base.AppFeatures;

/**
 * 内容条款为隐私 显示相关文案进行替换
 * 
 */
public class PrivacyText {

	public static String replacePrivacyPlaceholders(Context context, String txtDate) {
		// Null or empty text is returned unchanged.
		if (!TextUtils.isEmpty(txtDate)) {
			txtDate = txtDate.replaceAll("#1#", context.getResources().getString(R.string.privacy_name));//隐私政策对应的版本名
			txtDate = txtDate.replaceAll("#2#", context.getResources().getString(R.string.technical_assistance));//技术支持公司
			
			if (AppFeatures.isSupportedFlavor()) {
				txtDate = txtDate.replaceAll("#3#",
						context.getResources().getString(R.string.privace_mail));// 隐私投诉邮箱
				// For supported flavors the "//" markers are dropped but the text between them
				// stays.
				txtDate = txtDate.replaceAll("//", "");
			} else {
				// Otherwise everything from the first "//" through the end of the last one is cut.
				// For example, "a//b//c" gives start 1 and end 4+2=6, removes "//b//", and leaves
				// "ac". A single marker removes just itself.
				int startIndex = txtDate.indexOf("//");
				int endIndex = txtDate.lastIndexOf("//") ;
				if (startIndex >= 0 && endIndex >= 0 && endIndex>=startIndex) {

					endIndex = endIndex + 2;
					String sss = txtDate.substring(startIndex, endIndex	);
					txtDate = txtDate.replace(sss, "");
				}

			}
		}

		return txtDate;
	}
	
	/**
	 * Wraps the argument as puwell_day_<arg>.index, so "abc" becomes "puwell_day_abc.index".
	 */
	public static String dayIndexFileName(String targetTime) {
		StringBuffer sb = new StringBuffer();
		sb.append("puwell_day_");
		sb.append(targetTime);
		sb.append(".index");
		return sb.toString();
	}
}
