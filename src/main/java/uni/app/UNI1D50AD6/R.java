package uni.app.UNI1D50AD6;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int icon = 2131165373;
        public static int push = 2131165397;
        public static int push_small = 2131165398;
        public static int splash = 2131165414;
        public static int splash_for_android11 = 2131165415;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int icon1 = 2131558409;
        public static int icon2 = 2131558410;
        public static int icon_chongyang = 2131558411;
        public static int icon_chunjie = 2131558412;
        public static int icon_chuxi = 2131558413;
        public static int icon_dongzhi = 2131558414;
        public static int icon_duanwu = 2131558415;
        public static int icon_ertong = 2131558416;
        public static int icon_funv = 2131558417;
        public static int icon_guoqing = 2131558418;
        public static int icon_haiyuan = 2131558419;
        public static int icon_hanyi = 2131558420;
        public static int icon_jiandang = 2131558421;
        public static int icon_jianjun = 2131558422;
        public static int icon_jiaoshi = 2131558423;
        public static int icon_laba = 2131558424;
        public static int icon_laodong = 2131558425;
        public static int icon_qingming = 2131558426;
        public static int icon_qingnian = 2131558427;
        public static int icon_qixi = 2131558428;
        public static int icon_xiaonian = 2131558429;
        public static int icon_xiayuan = 2131558430;
        public static int icon_yuandan = 2131558431;
        public static int icon_yuanxiao = 2131558432;
        public static int icon_zhishujie = 2131558433;
        public static int icon_zhongqiu = 2131558434;
        public static int icon_zhongyuan = 2131558435;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int DCloudActivityTheme = 2131755172;
        public static int DCloudActivityWithSPlashTheme = 2131755173;
        public static int DCloudSplashTheme = 2131755174;
        public static int DCloudTranslucentTheme = 2131755177;
    }
}
