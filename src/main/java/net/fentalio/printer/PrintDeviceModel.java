/*
 * Lists the supported printers, each with a name string, a model string and the print task that
 * drives it. Callers resolve a constant from a name or model string, then call execute with a
 * context, a device address and the templates to print.
 */
package net.fentalio.printer;

import android.content.Context;

import net.fentalio.framework.printer.BaseTemplate;

enum PrintDeviceModel {
    /**
     * Each constant passes its name first and its model second; for example, QiRui_QR386A has the
     * name "QiRui_386A" and the model "QR-386A".
     */
    JQ_ULT1131B("JQ_ULT1131B", "ULT1131B"),
    JQ_EXP341("JQ_EXP341", "EXP342"),
    Zebra_EZ320("Zebra_EZ320", "EZ320"),
    QiRui_QR386A("QiRui_386A", "QR-386A"),
    T9_BT_Printer("T9_BT_Printer", "T9 BT Printer"),
    B_810_2("B_810_2", "B-810-2");


    private String mDeviceModel;
    private String mDeviceName;

    PrintDeviceModel(String deviceName, String deviceModel) {
        mDeviceName = deviceName;
        mDeviceModel = deviceModel;
    }

    public static PrintDeviceModel getPrintDeviceModelForModel(String deviceModel) {
        PrintDeviceModel[] printDeviceModels = PrintDeviceModel.values();
        for (PrintDeviceModel printDeviceModel : printDeviceModels) {
            // This is a linear, case-sensitive exact match; no match or a null argument gives
            // null, while "EZ320" returns Zebra_EZ320.
            if (printDeviceModel.getDeviceModel().equals(deviceModel))
                return printDeviceModel;
        }
        return null;
    }

    public static PrintDeviceModel getPrintDeviceModelForName(String deviceName) {
        PrintDeviceModel[] printDeviceModels = PrintDeviceModel.values();
        for (PrintDeviceModel printDeviceModel : printDeviceModels) {
            // This compares the name string, not the Java constant name: "QiRui_386A" finds
            // QiRui_QR386A, but "QiRui_QR386A" returns null.
            if (printDeviceModel.getDeviceName().equals(deviceName))
                return printDeviceModel;
        }
        return null;
    }

    /**
     * Builds a new task on each call from this constant's vendor package, gives it the context and
     * address, and runs it with the templates in the order given.
     */
    public void execute(Context context, String DeviceAddress, BaseTemplate... params) {
        switch (this) {
            case JQ_EXP341: {
                net.fentalio.printer.jq.exp341.PrintAsyncTask printAsyncTask = new net.fentalio.printer.jq.exp341.PrintAsyncTask(context, DeviceAddress);
                printAsyncTask.execute(params);
            }
            break;
            case Zebra_EZ320: {
                net.fentalio.printer.zebra.PrintAsyncTask printAsyncTask = new net.fentalio.printer.zebra.PrintAsyncTask(context, DeviceAddress);
                printAsyncTask.execute(params);
            }
            break;
            case JQ_ULT1131B: {
                net.fentalio.printer.jq.ult1131b.PrintAsyncTask printAsyncTask = new net.fentalio.printer.jq.ult1131b.PrintAsyncTask(context, DeviceAddress);
                printAsyncTask.execute(params);
            }
            break;
            case T9_BT_Printer: {
                net.fentalio.printer.sprit.t9.PrintAsyncTask printAsyncTask = new net.fentalio.printer.sprit.t9.PrintAsyncTask(context, DeviceAddress);
                // This model's task runs with its state check turned off.
                printAsyncTask.setCheckState(false);
                printAsyncTask.execute(params);
            }
            break;
            case B_810_2: {
                // Reuses the ULT1131B task class, but turns off the state check as the T9 case
                // does.
                net.fentalio.printer.jq.ult1131b.PrintAsyncTask printAsyncTask = new net.fentalio.printer.jq.ult1131b.PrintAsyncTask(context, DeviceAddress);
                printAsyncTask.setCheckState(false);
                printAsyncTask.execute(params);
            }
            break;
            case QiRui_QR386A: {
                net.fentalio.printer.qirui.qr386.PrintAsyncTask printAsyncTask = new net.fentalio.printer.qirui.qr386.PrintAsyncTask(context, DeviceAddress);
                printAsyncTask.execute(params);
            }
            break;
            default:
                // Every current constant has a case, so this line is reached only if a constant is
                // added without one.
                throw new RuntimeException();
        }
    }

    public String getDeviceModel() {
        return this.mDeviceModel;
    }

    public String getDeviceName() {
        return this.mDeviceName;
    }
}
