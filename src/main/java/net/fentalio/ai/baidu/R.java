package net.fentalio.ai.baidu;

public final class R {
    private R(){}
    public static final class id{
        private id(){}
        public static int btn_torch = 2131230965;
        public static int guide_view = 2131231246;
        public static int camera_texture = 2131230975;
        public static int progress = 2131231782;
        public static int message = 2131231724;
        public static int btn_finish = 2131230952;
        public static int guideline_horizontal = 2131231247;
        public static int guideline_vertical = 2131231248;
        public static int take_photo = 2131231905;
        public static int tips_image = 2131231917;
        public static int tips_text = 2131231918;
        public static int button_finish = 2131230972;
        public static int button_torch = 2131230973;
        public static int image_tips = 2131231280;
        public static int btn_undo = 2131230967;
        public static int text_tips = 2131231912;
        public static int tips_area = 2131231916;
        public static int operator_area = 2131231748;
        public static int preview_area = 2131231778;
        public static int stitch_preview_area = 2131231883;
        public static int photo_operator_area = 2131231765;
        public static int photo_operator_take = 2131231766;
        public static int shade_left = 2131231851;
        public static int shade_top = 2131231852;
        public static int shade_debug_fullview = 2131231850;
    }
    public static final class drawable{
        private drawable(){}
        public static int torch_off = 2131165653;
        public static int torch_on = 2131165654;
        public static int take_photo_interdit_gray = 2131165640;
        public static int tips_image_correct = 2131165645;
        public static int tips_image_error = 2131165646;
        public static int tips_image_warning = 2131165647;
        public static int take_photo_default = 2131165639;
        public static int button_take_photo = 2131165234;
        public static int btn_primary_bg_torch = 2131165225;
        public static int finish_take_photo = 2131165270;
        public static int btn_undo = 2131165233;
        public static int round = 2131165603;
    }
    public static final class layout{
        private layout(){}
        public static int activity_mobile_stitch_cam_photo = 2131361840;
        public static int camera_photo = 2131361938;
        public static int dialog_loading = 2131362038;
    }
    public static final class dimen{
        private dimen(){}
        public static int video_list_op_button_raduis = 2131099745;
    }
}
