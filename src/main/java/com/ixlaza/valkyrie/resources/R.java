package com.ixlaza.valkyrie.resources;

public final class R {
    private R() {}

    public static final class drawable {

        public static int ic_notification = 2131165323;

        private drawable() {}
    }
}
