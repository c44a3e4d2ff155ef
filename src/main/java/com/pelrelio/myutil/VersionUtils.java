/*
 * Decides whether a version string is supported for device types 0, 1 and 2 by substring checks
 * against year lists; any other type is unsupported. Each match is logged with the version.
 */
package com.pelrelio.myutil;

import com.nordaren.utils.log.Logger2;

public class VersionUtils {
	public static final String[] type0Versions = {"2014","2015","2016","2017"};
	public static final String[] type1Versions = {"2014","2015","2016","2017"};
	public static final String[] type2Versions = {"2014","2015","2016","2017"};
	
	
	public static boolean isSupportedVersion(int type, String version) {
		boolean result = false;
		if (type == 1) {
			result = matchesVersion(version, type1Versions);
		} else if (type == 0) {
			result = matchesVersion(version, type0Versions);
		} else if (type == 2) {
			// For type 2, a string containing both V3.02.80 and 2017 is rejected before the year
			// list is checked.
			if (version.contains("V3.02.80") && version.contains("2017")) {
				result = false;
			} else {
				result = matchesVersion(version, type2Versions);
			}
		}
		
		return result;
	}
	
	/**
	 * A null or empty list passes, and so does any version containing V3.02.70. Otherwise the
	 * first listed year found decides: supported unless the string also contains "_V". If no year
	 * is found the result is false.
	 */
	private static boolean matchesVersion(String version,String[] types) {
		Logger2.log("AAAAAEEEEE", "XmVersionUtils version:"+version);
		
		boolean result = true;
		if (types == null || types.length == 0) {
			return true;
		}
		if (version.contains("V3.02.70")) {
			return true;
		}
		int len = types.length;
		for (int i = 0; i < len; i++) {
			if (version.contains(types[i])) {
				if (version.contains("_V")) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
		
	}
	
}
