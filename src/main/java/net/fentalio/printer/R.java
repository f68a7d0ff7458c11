package net.fentalio.printer;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int info_select_bluetooth = 2131559464;
        public static int info_cancle = 2131559271;
        public static int info_connected_device_info = 2131559291;
        public static int info_is_cancle_prai_device = 2131559358;
        public static int info_is_not_print_device = 2131559360;
        public static int info_bluetooth_bonded = 2131559253;
        public static int info_ready_bond = 2131559442;
        public static int info_sure = 2131559477;
        public static int info_test_print = 2131559483;

        public static int label_TheCurrentPrinter = 2131559809;

        public static int label_ChooseDevice = 2131559618;
        public static int label_PrintSetting = 2131559755;

        public static int label_ChangeCurrentPrinter = 2131559617;

        public static int label_info_ConnectToPrint = 2131559979;

        public static int label_info_NotDefaultDevice = 2131559999;

        public static int label_info_NotSelectDeviceModel = 2131560005;

        public static int label_info_MobileNotHadBluetooth = 2131559995;

        public static int label_info_NotNeedPrintContent = 2131560003;
        public static int label_PrintModel = 2131559754;

    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_blue_remote = 2131165318;
        public static int ic_printer = 2131165453;
    }
    public static final class id {
        private id() {
        }

        public static int imageView = 2131231278;
        public static int lv_device = 2131231712;
        public static int ll_bluetooth = 2131231629;
        public static int ll_connected = 2131231631;
        public static int tv_device = 2131232059;
        public static int item_device_name = 2131231326;
        public static int item_device_address = 2131231325;
        public static int item_device_status = 2131231327;
        public static int iv_refreshDevice = 2131231341;
        public static int btnChange = 2131230823;
        public static int progressBar = 2131231783;
        public static int spinner_model = 2131231861;
        public static int rgb_paper_type_58 = 2131231819;
        public static int rgb_paper_type_80 = 2131231820;
        public static int ll_paper_type = 2131231647;
        public static int ll_printer_driver = 2131231649;

    }
    public static final class layout{
        private layout() {
        }

        public static int activity_bt_config = 2131361809;
        public static int device_list_item = 2131362031;
        public static int device_model_item = 2131362032;
    }
}
