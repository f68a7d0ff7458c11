/*
 * Callbacks keyed by SKU and use type that check for, display and open promotion info.
 */
package net.fentalio.vsfa.v104v.work.sell;

public interface SellEditorPromotionListener {
    boolean isHadPromotionInfo(String sku, String useTypeKey);
    void onPromotionClick(String sku, String useTypeKey);
    CharSequence getDisplayPromotionInfo(String sku, String useTypeKey);
}
