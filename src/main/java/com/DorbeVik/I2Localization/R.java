package com.DorbeVik.I2Localization;

public final class R {
    private R() {}

    public static final class string {
        public static int t = 2131624035;

        private string() {}
    }
}
