/*
 * Maps the default locale's language to a code: "cn" for "zh", otherwise "en".
 */
package com.pelrelio.myutil;

import java.util.Locale;

public class LanguageUtils {
	
	public static String getLanguageCode() {
		String languageCode = "en";
		String systemLanguage = Locale.getDefault().getLanguage();
		if (systemLanguage.equals("zh")) {
			languageCode = "cn";
		}
		return languageCode;
	}
}
