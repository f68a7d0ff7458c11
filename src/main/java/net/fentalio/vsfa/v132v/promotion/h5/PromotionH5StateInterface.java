/*
 * Lets a module manager keep promotion H5 JSON strings under string keys and return them.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

public interface PromotionH5StateInterface {
    void setPromotionH5SavedDataJson(final String key, final String jsonValue);

    String getPromotionH5SavedDataJson(String key);
}
