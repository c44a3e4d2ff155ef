/*
 * Wraps one language type code, set once in the constructor.
 */
package com.nordaren.core.model;

public class XmLanguage {
    private int langType;

    /**
     * Lists the codes 0 through 3; the constructor accepts any int without checking it against
     * this list.
     */
    public static final int[] SupportLangType = {0, 1, 2, 3};

    public XmLanguage(int langType) {
        this.langType = langType;
    }

    public int getLangType() {
        return langType;
    }
}
