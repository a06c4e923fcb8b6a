package egnc.moh.base.res;

public final class R {
    private R() {}

    public static final class font {
        private font() {}

        public static int fonts = 2131296257;
        public static int lato_bold = 2131296258;
        public static int lato_regular = 2131296259;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int loading_n = 2131755091;
    }
}
