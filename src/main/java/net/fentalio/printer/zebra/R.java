package net.fentalio.printer.zebra;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int labe_info_UnsupportPrinterType = 2131559595;
        public static int label_IsPrinting = 2131559694;
        public static int label_info_ConnectPrinterFail = 2131559978;
        public static int label_info_IsClosingConnect = 2131559992;
        public static int label_info_IsGettingPrinterStatu = 2131559993;
        public static int label_info_PaperCoverIsNotOpen = 2131560007;
        public static int label_info_PrinterPaperOut = 2131560010;
        public static int label_info_ThereIsNoNeedToPrintContent = 2131560012;
        public static int label_info_UnknownAnomaly = 2131560013;
        public static int label_info_UnknownPrintTypeError = 2131560014;
        public static int label_info_isConnectPrinter = 2131560020;
    }
}
