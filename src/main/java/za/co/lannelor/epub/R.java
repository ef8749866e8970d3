package za.co.lannelor.epub;

public final class R {
    public static final class id {
        public static final int settings = 2131558602;

        public static final int mo_previous = 2131558597;
        public static final int mo_play = 2131558598;
        public static final int mo_pause = 2131558599;
        public static final int mo_next = 2131558600;

        public static final int add_bookmark = 2131558601;
    }

    public static final class menu {
        public static final int epub_web_view = 2131623938;
    }

    public static final class xml {
        public static final int file_paths = 2131034114;
    }

    public static final class drawable {
        public static final int mo_previous = 2130837642;
        public static final int mo_play = 2130837641;
        public static final int mo_pause = 2130837640;
        public static final int mo_next = 2130837639;
    }

    public static final class string {
        public static final int add_bookmark = 2131165277;
        public static final int settings = 2131165438;
        public static final int menu_mo_previous = 2131165365;
        public static final int menu_mo_play = 2131165364;
        public static final int menu_mo_pause = 2131165363;
        public static final int menu_mo_next = 2131165362;
        public static final int auto = 2131165297;
        public static final int single = 2131165447;
        public static final int double_ = 2131165302;
        public static final int scrollMode = 2131165437;
    }

}
