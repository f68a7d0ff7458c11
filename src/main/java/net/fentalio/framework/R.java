package net.fentalio.framework;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int maxHeight = 2130968734;
    }

    public static final class color {
        private color() {}

        public static int windows_bg_color = 2131034229;
    }

    public static final class dimen {
        private dimen() {}

        public static int base_dialog_margin_left_right = 2131099648;
        public static int base_unit_size = 2131099649;
        public static int base_unit_size_and_half = 2131099650;
        public static int base_unit_size_half = 2131099651;
        public static int base_unit_size_minus = 2131099652;
        public static int base_unit_size_quarter = 2131099653;
        public static int base_unit_size_three_quarters = 2131099654;
        public static int base_unit_size_twice = 2131099655;
        public static int button_width = 2131099661;
        public static int search_dialog_head1_text_size = 2131099734;
        public static int search_dialog_padding = 2131099735;
        public static int search_dialog_title_text_size = 2131099736;
        public static int search_dialog_width = 2131099737;
        public static int title_bar_height = 2131099740;
    }

    public static final class drawable {
        private drawable() {}

        public static int baidu_map = 2131165193;
        public static int camera_listview_item_selector = 2131165242;
        public static int edit_text_clean_all = 2131165268;
        public static int error = 2131165269;
        public static int gaode_map = 2131165275;
        public static int google_map = 2131165276;
        public static int head_bar = 2131165282;
        public static int ic_isfullscreen_false = 2131165379;
        public static int ic_isfullscreen_selector = 2131165380;
        public static int ic_isfullscreen_true = 2131165381;
    }

    public static final class id {
        private id() {}

        public static int action_text = 2131230773;
        public static int btnCancel = 2131230821;
        public static int btnConfirm = 2131230828;
        public static int btnLeft = 2131230856;
        public static int btnRight = 2131230899;
        public static int ctv_camera = 2131231038;
        public static int datePicker1 = 2131231046;
        public static int editText1 = 2131231078;
        public static int listView = 2131231604;
        public static int search = 2131231836;
        public static int textView1 = 2131231910;
        public static int timePicker1 = 2131231915;
        public static int tv_GPSValue = 2131232034;
        public static int tv_nowNetwork = 2131232074;
        public static int txvLocation = 2131232278;
        public static int txvTitle = 2131232430;
    }

    public static final class layout {
        private layout() {}

        public static int alert_list_dialog = 2131361908;
        public static int alert_list_dialog_listview_item_multiple_choice = 2131361910;
        public static int alert_list_dialog_listview_item_single_choice = 2131361911;
        public static int bug_report = 2131361936;
        public static int camera_listview_item = 2131361937;
        public static int datetime_picker_dialog = 2131362018;
        public static int datetime_picker_dialog2 = 2131362019;
        public static int location_diagnosis = 2131362143;
        public static int location_diagnosis_list_item = 2131362144;
        public static int map_app_list_item = 2131362155;
        public static int policy_grant_activity = 2131362230;
        public static int title_bar = 2131362397;
        public static int title_bar_one_button = 2131362399;
        public static int title_bar_two_button = 2131362402;
    }

    public static final class string {
        private string() {}

        public static int info_CanNotConnectingServer = 2131559051;
        public static int info_CanNotConnectingServerTip = 2131559052;
        public static int info_CanNotFoundBrowser = 2131559053;
        public static int info_CanNotFoundCamera = 2131559054;
        public static int info_CanNotFoundDial = 2131559056;
        public static int info_CaughtUnhandleException = 2131559064;
        public static int info_CaughtUnhandleExceptionAndRecovered = 2131559065;
        public static int info_ColectingGPS_Cancelled = 2131559068;
        public static int info_ColectingGPS_PleaseWait = 2131559069;
        public static int info_ColectingGPS_PleaseWaitSimple = 2131559070;
        public static int info_CollecttedNoGps = 2131559071;
        public static int info_CollecttedNoValidAccuracyGps = 2131559072;
        public static int info_CollecttedNoValidGps = 2131559073;
        public static int info_ConnectingTimeOut = 2131559076;
        public static int info_ConnectingTimeOutTip = 2131559077;
        public static int info_ConnectionRefused = 2131559078;
        public static int info_ConnectionRefusedTip = 2131559079;
        public static int info_Decimal_Exceed = 2131559084;
        public static int info_EOFException = 2131559097;
        public static int info_EOFExceptionTip = 2131559098;
        public static int info_EnableCancelLocate = 2131559099;
        public static int info_FailedGPSlocationPermissions = 2131559107;
        public static int info_GPSSuccess = 2131559117;
        public static int info_GPS_PrecisionIsNotEnough = 2131559118;
        public static int info_HttpResponseException = 2131559122;
        public static int info_HttpResponseExceptionTip = 2131559123;
        public static int info_InitializingPrinter = 2131559126;
        public static int info_IsSure2CancelLocate = 2131559135;
        public static int info_LongitudeOrLatitudeInvalid = 2131559144;
        public static int info_NeedOpenGPS = 2131559149;
        public static int info_NoCameraPermission = 2131559151;
        public static int info_NoConnect = 2131559153;
        public static int info_NoConnectPermission = 2131559154;
        public static int info_NoConnectPermissionTip = 2131559155;
        public static int info_NoConnectTip = 2131559156;
        public static int info_NoDialPermission = 2131559157;
        public static int info_NoFoundSystemBluetoothSettings = 2131559160;
        public static int info_NoGPSPermission = 2131559161;
        public static int info_NotFoundGPSSettings = 2131559167;
        public static int info_ProtocolException = 2131559183;
        public static int info_ProtocolExceptionTip = 2131559184;
        public static int info_SSLError = 2131559190;
        public static int info_SSLErrorTip = 2131559191;
        public static int info_ServerSettingError = 2131559193;
        public static int info_ServerSettingErrorTip = 2131559194;
        public static int info_ThreadInterrupted = 2131559219;
        public static int info_ThreadInterruptedTip = 2131559220;
        public static int info_UnknownCameraError = 2131559227;
        public static int info_UnknownDialError = 2131559228;
        public static int info_UnknownHostError = 2131559229;
        public static int info_UnknownHostErrorTip = 2131559230;
        public static int info_WlanError = 2131559235;
        public static int info_WlanErrorTip = 2131559236;
        public static int info_Wordcount_Exceed = 2131559237;
        public static int info_bluetooth_device_type = 2131559254;
        public static int info_sdcard_folder_create_fail = 2131559458;
        public static int info_sdcard_permission_denied = 2131559459;
        public static int info_sdcard_unmouonted = 2131559460;
        public static int label_AccuracyCurrent = 2131559597;
        public static int label_AccuracyDefault = 2131559598;
        public static int label_Back = 2131559610;
        public static int label_Cancel = 2131559612;
        public static int label_Confirm = 2131559625;
        public static int label_DistanceCurrent = 2131559647;
        public static int label_DistanceDefault = 2131559648;
        public static int label_No = 2131559713;
        public static int label_Yes = 2131559838;
        public static int label_feedback = 2131559964;
        public static int label_info_NeedMapApp = 2131559996;
        public static int label_info_WebMapError = 2131560016;
        public static int label_text_BaiduWebMap = 2131560165;
        public static int label_text_GaodeWebMap = 2131560171;
        public static int label_text_NeedWebBrower = 2131560185;
        public static int label_text_UseType = 2131560231;
        public static int label_text_WebMap = 2131560232;
        public static int title_BugReport = 2131561975;
    }

    public static final class style {
        private style() {}

        public static int AppBaseDialogTheme = 2131623936;
        public static int AppBaseTheme = 2131623937;
        public static int AppTheme = 2131623938;
        public static int AppTheme_Dialog = 2131623939;
        public static int AppTheme_SystemLancherFixer = 2131623940;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] NoScrollGridView = { 2130968734 };
        public static int NoScrollGridView_maxHeight = 0;
    }
}
