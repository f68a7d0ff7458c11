/*
 * Save record for one promotion rule; the ID is stored with String.valueOf, so a null argument
 * becomes "null", and the product list starts empty.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import java.util.ArrayList;
import java.util.List;

public class WoShouNeedSaveData_Rule
{
    public String JML135Tid;
    public List<WoShouNeedSaveData_ProductList> ProductList;
    public WoShouNeedSaveData_Rule(CharSequence JML135Tid)
    {
        this.JML135Tid = String.valueOf(JML135Tid);
        this.ProductList = new ArrayList<>();
    }
}
