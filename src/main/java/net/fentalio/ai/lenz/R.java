package net.fentalio.ai.lenz;

public final class R {
    private R(){}

    public static final class id {
        private id(){}
        public static int view_ppz_dialog_title = 2131232547;
        public static int view_ppz_dialog_content = 2131232546;
        public static int view_ppz_dialog_confirm = 2131232545;
        public static int view_ppz_dialog_cancel = 2131232544;
    }
    public static final class layout {
        private layout(){}
        public static int view_normal_dialog = 2131362465;
    }
}
