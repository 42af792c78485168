package com.peldavik.pay;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int app_name=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int spend_points_failed=0x7f020002;
        public static final int spend_points_successful=0x7f020003;
    }
    public static final class style {
        public static final int PeldaVikPayTheme=0x7f030000;
    }
}
