/*
 * Holds the display fields of one award card product for the search list: the product's SKU, ID,
 * name and unit, and the name of the card it belongs to.
 */
package net.fentalio.vsfa.v116v.ticket;

class TicketFragmentSearchResultEntity {
    private String mSKU;
    private String mProductID;
    private final CharSequence mProductName;
    private final String mProductUnit;
    private CharSequence mCardName;

    /**
     * Name and unit are fixed at construction. SKU, product ID and card name can be replaced later
     * through the setters.
     */
    public TicketFragmentSearchResultEntity(RS59_AwardCardProduct entity1,MS125_AwardCardEntity ms125){
        mSKU = entity1.getSKU();
        mProductID = entity1.getProductID();
        mProductName = entity1.getProductName();
        mProductUnit = entity1.getProductUnit();
        mCardName = ms125.getAwardCardName();
    }

    public CharSequence getCardName() {
        return mCardName;
    }

    public void setCardName(CharSequence cardName) {
        this.mCardName = cardName;
    }

    public String getProductID() {
        return mProductID;
    }

    public void setProductID(String productID) {
        this.mProductID = productID;
    }

    public CharSequence getProductName() {
        return mProductName;
    }

    public String getProductUnit(){
        return mProductUnit;
    }

    public String getSKU() {
        return mSKU;
    }

    public void setSKU(String SKU) {
        this.mSKU = SKU;
    }
}
