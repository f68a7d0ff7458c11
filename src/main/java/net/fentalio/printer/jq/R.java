package net.fentalio.printer.jq;

/** @noinspection AlibabaClassNamingShouldBeCamel, AlibabaAvoidStartWithDollar*/
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int label_IsPrinting = 2131559694;
        public static int label_info_PrinterPaperOut = 2131560010;
        public static int label_info_PaperCoverIsNotOpen = 2131560007;
        public static int label_info_ThereIsNoNeedToPrintContent = 2131560012;
        public static int label_text_isPrinting = 2131560236;
        public static int label_info_PrintError = 2131560008;
        public static int label_info_PrintFinished = 2131560009;
        public static int label_info_IsWarkUpPrinter = 2131559994;
        public static int label_info_isConnectPrinter = 2131560020;
        public static int label_info_WarkUpPrinterFail = 2131560015;
        public static int label_info_IsGettingPrinterStatu = 2131559993;
        public static int label_info_GetPrinterStatusFail = 2131559989;
        public static int label_info_BluetoothError = 2131559977;
        public static int label_info_ConnectPrinterFail = 2131559978;

        public static int states_cutter_error = 2131561853;
        public static int states_cutter_error_and_over_temperature = 2131561854;
        public static int states_error_in_opening_cover_and_cutting_knife = 2131561855;
        public static int states_lack_of_paper = 2131561856;
        public static int states_lack_of_paper_and_cover = 2131561857;
        public static int states_open_cover_and_over_temperature = 2131561858;
        public static int states_other_error = 2131561859;
        public static int states_overtemperature = 2131561860;
        public static int states_paper_shortage_and_Opening_and_cutter_error = 2131561861;
        public static int states_paper_shortage_and_cutter_error = 2131561862;
        public static int states_paper_shortage_and_cutter_error_and_over_temperature = 2131561863;
        public static int states_paper_shortage_and_over_temperature = 2131561864;
        public static int states_paper_shortage_open_cover_and_excessive_temperature_and_Cutter_Error = 2131561865;
        public static int states_paper_shortage_opening_cover_and_over_temperature = 2131561866;
        public static int states_uncap = 2131561867;
        public static int states_uncover_and_cutter_errors_and_over_temperature = 2131561868;
        public static int states_communication_anomaly = 2131561852;
    }
}
