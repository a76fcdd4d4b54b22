package com.ixlaza.valkyrie;

public final class R {
    private R() {}

    public static final class drawable {

        public static int unity_static_splash = 2131165347;

        private drawable() {}
    }

    public static final class id {

        public static int unitySurfaceView = 2131230957;

        private id() {}
    }

    public static final class mipmap {

        public static int app_icon = 2131492864;

        public static int app_icon_round = 2131492865;

        public static int ic_launcher_background = 2131492867;

        public static int ic_launcher_foreground = 2131492868;

        private mipmap() {}
    }

    public static final class string {

        public static int FreeformWindowOrientation_landscape = 2131623940;

        public static int FreeformWindowOrientation_portrait = 2131623941;

        public static int FreeformWindowSize_maximize = 2131623942;

        public static int FreeformWindowSize_phone = 2131623943;

        public static int FreeformWindowSize_tablet = 2131623944;

        public static int app_name = 2131623977;

        public static int game_view_content_description = 2131624024;

        private string() {}
    }

    public static final class style {

        public static int BaseUnityTheme = 2131689636;

        public static int UnityThemeSelector = 2131689760;

        public static int UnityThemeSelector_Translucent = 2131689761;

        private style() {}
    }
}
