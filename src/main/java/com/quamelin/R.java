package com.quamelin;

public final class R {
    public static final class string {
        public static final int app_name = 2131230852;
    }
    public static final class raw {
        public static final int mono = 2131165186;
    }
}
