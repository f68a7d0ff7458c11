/*
 * Holds the exchange selection that ExchangeProductManager.save reads; the keys are product IDs
 * followed by a two-character stock status.
 */
package net.fentalio.vsfa.v104v.work;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeProductNeedSaveData {
    public final List<String> mSelecedIdStatusList = new ArrayList<>();
    public final Map<String, Boolean> mSelecedIdStatusAndIsExchangeSelfMap = new HashMap<>();
    /**
     * Maps each selected key to the return keys chosen for it.
     */
    public final Map<String, List<String>> mSelecedIdStatusAndReturnIdStatusesMap = new HashMap<>();
    /**
     * Keyed by the selected key followed by the return key.
     */
    public final Map<String, Integer> mSelecedReturnIdStatusAndSmallCountMap = new HashMap<>();
    public final Map<String, Integer> mSelecedReturnIdStatusAndBigCountMap = new HashMap<>();
}
