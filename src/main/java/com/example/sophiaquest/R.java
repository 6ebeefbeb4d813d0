package com.example.sophiaquest;

/**
 * EN: Auto-generated Android resource index for app assets from `res/`.
 * RU: Автогенерируемый Android-индекс ресурсов приложения для активов из `res/`.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        // EN: Adaptive icon background drawable id.
        // RU: ID фонового drawable для adaptive-иконки.
        public static int ic_launcher_background = 0x7f0800ad;
        // EN: Adaptive icon foreground drawable id.
        // RU: ID переднего плана drawable для adaptive-иконки.
        public static int ic_launcher_foreground = 0x7f0800ae;
    }

    public static final class mipmap {
        private mipmap() {}
        // EN: Main launcher icon resource id.
        // RU: ID основной иконки запуска приложения.
        public static int ic_launcher = 0x7f0e0000;
        // EN: Round launcher icon resource id.
        // RU: ID круглой иконки запуска приложения.
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class raw {
        private raw() {}
        // EN: Raw audio resources.
        // RU: Аудио-ресурсы в raw.
        public static int evening_1 = 0x7f100000;
        public static int evening_2 = 0x7f100001;
        public static int evening_3 = 0x7f100002;
        public static int evening_4 = 0x7f100003;
        public static int evening_5 = 0x7f100004;
        public static int evening_6 = 0x7f100005;
        public static int evening_7 = 0x7f100006;
        public static int evening_8 = 0x7f100007;
        public static int fanfare_1 = 0x7f100008;
        public static int fanfare_10 = 0x7f100009;
        public static int fanfare_2 = 0x7f10000a;
        public static int fanfare_3 = 0x7f10000b;
        public static int fanfare_4 = 0x7f10000c;
        public static int fanfare_5 = 0x7f10000d;
        public static int fanfare_6 = 0x7f10000e;
        public static int fanfare_7 = 0x7f10000f;
        public static int fanfare_8 = 0x7f100010;
        public static int fanfare_9 = 0x7f100011;
        public static int nook_1 = 0x7f100012;
        public static int nook_2 = 0x7f100013;
        public static int nook_3 = 0x7f100014;
        public static int nook_4 = 0x7f100015;
        public static int nook_5 = 0x7f100016;
        public static int nook_6 = 0x7f100017;
        public static int nook_7 = 0x7f100018;
        public static int nook_8 = 0x7f100019;
        public static int quest_1 = 0x7f10001a;
        public static int quest_2 = 0x7f10001b;
        public static int quest_3 = 0x7f10001c;
        public static int quest_4 = 0x7f10001d;
        public static int quest_5 = 0x7f10001e;
        public static int quest_6 = 0x7f10001f;
        public static int quest_7 = 0x7f100020;
        public static int quest_8 = 0x7f100021;
        public static int teeth_1 = 0x7f100022;
        public static int teeth_10 = 0x7f100023;
        public static int teeth_11 = 0x7f100024;
        public static int teeth_12 = 0x7f100025;
        public static int teeth_2 = 0x7f100026;
        public static int teeth_3 = 0x7f100027;
        public static int teeth_4 = 0x7f100028;
        public static int teeth_5 = 0x7f100029;
        public static int teeth_6 = 0x7f10002a;
        public static int teeth_7 = 0x7f10002b;
        public static int teeth_8 = 0x7f10002c;
        public static int teeth_9 = 0x7f10002d;
    }

    public static final class string {
        private string() {}
        // EN: String resource id for app display name.
        // RU: ID строкового ресурса с отображаемым именем приложения.
        public static int app_name = 0x7f11001e;
    }

    public static final class style {
        private style() {}
        // EN: Main app theme resource id.
        // RU: ID основного стиля (темы) приложения.
        public static int Theme_SophiaQuest = 0x7f120133;
    }

    public static final class xml {
        private xml() {}
        // EN: Backup rules XML resource id.
        // RU: ID XML-ресурса с правилами бэкапа.
        public static int backup_rules = 0x7f140000;
        // EN: Data extraction rules XML resource id.
        // RU: ID XML-ресурса с правилами извлечения данных.
        public static int data_extraction_rules = 0x7f140001;
    }
}
