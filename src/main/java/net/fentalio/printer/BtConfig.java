/*
 * Stores the chosen Bluetooth printer's settings in a named preference store through BaseState:
 * address, name, device type label, print model key and paper width. Every setter commits at once,
 * so values are visible to other readers, such as PrintHelper, as soon as the setter returns.
 */
package net.fentalio.printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.PrintDeviceModelFactory;
import net.fentalio.framework.utils.TextUtils;

public class BtConfig extends BaseState{
    public BtConfig() {
        super(BaseApplication.getInstance(), "BtConfig");
    }

    /**蓝牙mac地址*/
    public String getAddress(){
        return getString("Address","");
    }

    public void setAddress(String value){
        putString("Address", value).commit();
    }

    @NonNull
    public String getDeviceTypeName(){
        // Passing the value through valueOfNoNull keeps the @NonNull promise made to callers.
        return TextUtils.valueOfNoNull(getString("DeviceTypeName",""));
    }

    public void setDeviceTypeName(String value){
        putString("DeviceTypeName", value).commit();
    }

    /**打印机型号，兼容旧的"Model"键并迁移到"ModelDeviceKey"*/
    @Nullable
    public BasePrintDeviceModel getModel(){
        // The new key is read first, and the legacy "Model" key is consulted only when it is
        // blank.
        String key =  getString("ModelDeviceKey", null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(key)) {
            key = getString("Model", null);
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(key)){
                // Legacy values may be wrapped in double quotes, so the quotes are stripped before
                // lookup; for example, a stored value of "\"K\"" is looked up as K.
                BasePrintDeviceModel model = PrintDeviceModelFactory.getModelByKey(key.replace("\"", ""));
                if(model != null){
                    // On a match, the legacy entry is removed and the key is rewritten under
                    // ModelDeviceKey, so the migration runs once. If the legacy key resolves to
                    // nothing, it is kept and null is returned.
                    this.remove("Model");
                    setModel(model);
                    return model;
                }
            }
            return null;
        }
        return PrintDeviceModelFactory.getModelByKey(key);
    }

    public void setModel(@NonNull BasePrintDeviceModel value){
        putString("ModelDeviceKey", value.getDeviceKey()).commit();
    }

    /**打印机名称*/
    public String getName(){
        return getString("Name","");
    }

    public void setName(String value){
        putString("Name", value).commit();
    }
    public int getPaperType() {
        // When nothing has been saved, 80 is the default paper width.
        return  mPreferences.getInt("PaperType", 80);
    }

    public void setPaperType(int value) {
        putInt("PaperType", value).commit();
    }
}
