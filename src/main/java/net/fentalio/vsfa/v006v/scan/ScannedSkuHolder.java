/*
 * Keeps an ordered, duplicate-free list of scanned SKUs that can be queried, cleared or replaced
 * wholesale from another holder.
 */
package net.fentalio.vsfa.v006v.scan;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;

public class ScannedSkuHolder {
    private final List<String> mScannedSkuList =new ArrayList<>();
    /**
     * Ignores blank input and SKUs already present, so each SKU appears once, in first-scan order.
     * The duplicate check is a linear search.
     */
    public void add(@Nullable String sku){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(sku)){
            return;
        }
        if(mScannedSkuList.contains(sku)){//相同的条码只添加1次
            return;
        }
        mScannedSkuList.add(sku);
    }
    public void clear(){
        mScannedSkuList.clear();
    }
    /**
     * Exact string match with no trimming, so a padded SKU does not match.
     */
    public boolean contains(String productSku) {
        return mScannedSkuList.contains(productSku);
    }
    public boolean isEmpty() {
        return mScannedSkuList.isEmpty();
    }

    /**
     * 基于新的ScanSkuHolder恢复所有数据(旧数据如果有将会被清除)
     * @param beenRestored 数据恢复时所基于的ScanSkuHolder,如果为Null将导致清空旧数据
     */
    public void restoreAllFromOther(@Nullable ScannedSkuHolder beenRestored){
        mScannedSkuList.clear();
        if(beenRestored!=null){
            mScannedSkuList.addAll(beenRestored.mScannedSkuList);
        }
    }
    public int size() {
        return mScannedSkuList.size();
    }

    public interface OnSkuScannedListener {
        void onSkuScanned(String sku);
    }
}
