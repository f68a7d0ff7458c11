/*
 * Stores Bluetooth scanner settings (address, bond type, driver code and name) in the BaseState
 * store named "BluetoothScannerConfig" for the application instance. A static Boolean caches
 * whether the scanner is enabled, which means a non-blank address is stored. The cache is computed
 * on the first query, and setAddress and clear keep it in step after that. Each setter removes its
 * key when given a null or blank value. setAddress, setBondType and setName return this for
 * chaining and never call commit. setDriver calls commit itself.
 */
package net.fentalio.vsfa.v006v.scan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.TextUtils;

public class BluetoothScannerConfig extends BaseState {
    /**
     * null means not yet computed. Because the field is static, every instance shares it.
     */
    private static Boolean isEnableBluetoothScanner;
    private String mBondType;
    public BluetoothScannerConfig(){
        super(BaseApplication.getInstance(),"BluetoothScannerConfig");

    }
    /**
     * The first call builds a config and checks the stored address. Later calls return the cached
     * value without reading storage.
     */
    public static boolean isEnableBluetoothScanner() {
        if (isEnableBluetoothScanner == null) {
            BluetoothScannerConfig config = new BluetoothScannerConfig();
            isEnableBluetoothScanner = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(config.getAddress());
        }
        return isEnableBluetoothScanner;
    }

    @Override
    public boolean clear() {
        // The cache is set to false before super.clear() runs and stays false whatever that call
        // returns.
        isEnableBluetoothScanner = false;
        return super.clear();
    }

    @NonNull
    public String getAddress() {
        return getString("Address","");
    }
    public BluetoothScannerConfig setAddress(@Nullable String address) {
        // A null, empty or whitespace-only address removes the key and disables the scanner. The
        // cache changes at once, even though this method never calls commit.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
            remove("Address");
            isEnableBluetoothScanner = false;
        } else {
            putString("Address",address);
            isEnableBluetoothScanner = true;
        }
        return this;
    }

    public String getBondType() {
        // Falls back to SystemAuto when the key is absent, which is also the result after a blank
        // setBondType.
        return getString("BondType", BluetoothBondType.SystemAuto);
    }

    public BluetoothScannerConfig setBondType(String bondType) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(bondType)) {
            remove("BondType");
        } else {
            putString("BondType", bondType);
        }
        return this;
    }

    @NonNull
    public BluetoothScannerDriver getDriver() {
        // Passes null when no driver code is stored. What that yields is decided by the DAO
        // lookup, which this method's annotation expects to be non-null.
        return BluetoothScannerDriver.DAO.getDriverByCode(getString("BluetoothScannerDriver", null));
    }

    public void setDriver(@Nullable BluetoothScannerDriver driver) {
        if(driver==null){
            remove("BluetoothScannerDriver");
        }else {
            putString("BluetoothScannerDriver", driver.getDriverCode());
        }
        // Unlike the other setters, this one commits at once and returns nothing, so it cannot be
        // chained.
        commit();
    }

    @NonNull
    public String getName() {
        // Returns an empty string when no name is stored.
        return getString("Name","");
    }
    public BluetoothScannerConfig setName(@Nullable String name) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(name)) {
            remove("Name");
        } else {
            putString("Name",name);
        }
        return this;
    }
}
