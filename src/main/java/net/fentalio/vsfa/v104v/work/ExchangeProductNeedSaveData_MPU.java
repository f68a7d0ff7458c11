/*
 * Holds the exchange selection that ExchangeProductManager_MPU.save reads, with counts entered per
 * package unit instead of big and small.
 */
package net.fentalio.vsfa.v104v.work;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeProductNeedSaveData_MPU {
    public final List<String> mSelecedIdStatusList = new ArrayList<>();
    public final Map<String, Boolean> mSelecedIdStatusAndIsExchangeSelfMap = new HashMap<>();
    public final Map<String, List<String>> mSelecedIdStatusAndReturnIdStatusesMap = new HashMap<>();
    /**
     * Keyed by the selected key, then the return key, then the unit's product ID.
     */
    public final Map<String, Integer> mSelecedReturnIdStatusUnitIdAndCountMap = new HashMap<>();
}
