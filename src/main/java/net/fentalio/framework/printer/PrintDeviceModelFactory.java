package net.fentalio.framework.printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印机型号登记处：按DeviceKey保存，按登记顺序列出。再次登记同一DeviceKey时替换原有型号。
 */
public class PrintDeviceModelFactory {
    private static final Map<String, BasePrintDeviceModel> mModels = new LinkedHashMap<>();

    private PrintDeviceModelFactory() {
    }

    public static synchronized void addModel(@NonNull BasePrintDeviceModel model) {
        mModels.put(model.getDeviceKey(), model);
    }

    /**
     * 未登记的key(含null)返回null
     */
    @Nullable
    public static synchronized BasePrintDeviceModel getModelByKey(@Nullable String deviceKey) {
        if (deviceKey == null) {
            return null;
        }
        return mModels.get(deviceKey);
    }

    /**
     * 按传入顺序返回已登记的型号，未登记的key被忽略
     */
    @NonNull
    public static synchronized List<BasePrintDeviceModel> getModelsByKeys(@NonNull List<String> deviceKeys) {
        List<BasePrintDeviceModel> models = new ArrayList<>();
        for (String deviceKey : deviceKeys) {
            BasePrintDeviceModel model = getModelByKey(deviceKey);
            if (model != null && !models.contains(model)) {
                models.add(model);
            }
        }
        return models;
    }

    @NonNull
    public static synchronized List<BasePrintDeviceModel> getAllModels() {
        return new ArrayList<>(mModels.values());
    }
}
