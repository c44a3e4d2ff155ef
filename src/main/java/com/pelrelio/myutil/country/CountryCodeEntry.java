/*
 * Holds one country record: key, name, code, dial code and enabled flag, all Strings. There are
 * only getters, so the values come from whatever fills the fields by name.
 */
package com.pelrelio.myutil.country;

/** One entry of the countryMap.xml asset; fields are filled by name. */
public class CountryCodeEntry {
    private String key;
    private String name;
    private String code;
    private String dialCode;
    private String enabled;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getEnabled() {
        return enabled;
    }
}
