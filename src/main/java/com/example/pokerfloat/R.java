package com.example.pokerfloat;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int loginWebView = 2131230820;
        public static int webView = 2131230899;
        public static int btnPanel = 2131230786;
        public static int btnClose = 2131230785;
        public static int rootLayout = 2131230838;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int floating_view = 2131427358;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }
}
