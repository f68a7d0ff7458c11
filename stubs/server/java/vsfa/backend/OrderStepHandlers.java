// Stand-in for the backend's actions that the visit steps call (filled by the area that needs them).
package vsfa.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class OrderStepHandlers {
    private OrderStepHandlers() {
    }

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        return map;
    }
}
