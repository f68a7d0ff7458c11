package net.fentalio.printer.weiqi;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int label_IsPrinting = 2131559694;
        public static int label_info_BluetoothError = 2131559977;
        public static int label_info_ConnectPrinterFail = 2131559978;
        public static int label_info_GetPrinterStatusFail = 2131559989;
        public static int label_info_IsClosingConnect = 2131559992;
        public static int label_info_IsGettingPrinterStatu = 2131559993;
        public static int label_info_IsWarkUpPrinter = 2131559994;
        public static int label_info_PrintError = 2131560008;
        public static int label_info_PrinterPaperOut = 2131560010;
        public static int label_info_ThereIsNoNeedToPrintContent = 2131560012;
        public static int label_info_UnknownAnomaly = 2131560013;
        public static int label_info_WarkUpPrinterFail = 2131560015;
        public static int label_info_isConnectPrinter = 2131560020;
        public static int label_info_print_read_error = 2131560021;
        public static int label_info_print_write_error = 2131560022;
        public static int label_info_unknown_printer_status = 2131560025;
    }
}
