package com.ixlaza.omnishare;

public final class R {
    private R() {}

    public static final class xml {

        public static int omnishare = 2131820546;

        private xml() {}
    }
}
