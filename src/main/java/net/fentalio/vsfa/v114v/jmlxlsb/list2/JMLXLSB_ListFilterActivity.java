/*
 * Narrows the inherited filter screen's status choices to two keys, a combined "01" and "02" entry
 * and "04", each with empty display text.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.list2;

import java.util.ArrayList;

import net.fentalio.framework.db.KeyValueEntity;

public class JMLXLSB_ListFilterActivity extends net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListFilterActivity {
    @Override
    protected ArrayList<KeyValueEntity> getCouldSelectedStatusList() {
        ArrayList<KeyValueEntity> stateList = new ArrayList<>();
        stateList.add(new KeyValueEntity("01','02", ""));
        stateList.add(new KeyValueEntity("04", ""));
        return stateList;
    }
}
