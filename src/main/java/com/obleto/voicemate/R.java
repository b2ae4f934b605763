package com.obleto.voicemate;

public final class R {
    public static final class drawable {
        public static int launch_background = 2131230927;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int launcher_icon = 2131623936;
        public static int splash_icon = 2131623937;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886275;
        public static int NormalTheme = 2131886276;
        public static int voicemate_dialog = 2131886508;

        private style() {
        }
    }

    private R() {
    }
}
