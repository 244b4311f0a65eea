package cn.obroza.ringtone.selection;

public final class R {
    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        public static final int ic_launcher_ring_foreground = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher_ring = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int launcher_wordmark = 0x7f040001;
    }

    public static final class style {
        public static final int ObrozaRingtoneTheme = 0x7f050000;
    }
}
