package com.torviria.Drift2Drag;

/**
 * Stub implementation of the R class.
 */
public final class R {

    private R(){};

    /**
     * Stub implementation of the mipmap class.
     */
    public static final class mipmap {
        public static int app_icon = 2131755008;
        public static int app_icon_round = 2131755009;

        public static int ic_launcher_background = 2131755011;
        public static int ic_launcher_foreground = 2131755012;

        private mipmap() {}
    }

    /**
     * Stub implementation of the string class.
     */
    public static final class string {
        public static int app_name = 2131951650;

        private string() {}
    }
}
