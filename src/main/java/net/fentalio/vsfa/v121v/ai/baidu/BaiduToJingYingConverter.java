/*
 * Turns a batch of per-image recognition results (JSON objects) into one JSON string of the form
 * {ResultCode, Message, Data}. convert walks the results in order. For each image it feeds the
 * stats accumulators and scanResults, which fill insertion-ordered maps shared across the whole
 * batch. After the loop, the build* methods turn each map into an output array. A SceneMap decides
 * which scene values appear in SceneList and SkuScene; unmapped scenes are dropped there. Image
 * order is carried as an index: each box is stored as int[]{imageIndex, left, top, width, height},
 * and RequestParam and FakeResultList use the same index.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度码视识别结果 → 京尹 OCR 输出转换器。
 *
 * <p>遍历识别结果，累加 sku_count / rules 统计、聚合 SKU 坐标与层信息，
 * 并整理 SceneList / SkuScene / FakeResultList / RequestParam / DuplicateImageList / FuzzyImageList，
 * 输出顶层 {@code {ResultCode, Message, Data{...}}} 结构。
 */
public class BaiduToJingYingConverter {

    /**
     * Matched against a rule's trimmed type, and also used as the display name of the aggregated
     * "Pm" statistic.
     */
    public static final String RULE_TYPE_PAIMIAN = "排面";
    public static final String RULE_TYPE_TIAOMA = "条码";

    /**
     * Keyed by the source scene value from the results. defaultSceneMap copies these maps, so a
     * returned SceneMap can be changed without touching them.
     */
    public static final Map<String, String> DEFAULT_SCENE_CODE = new LinkedHashMap<>();
    public static final Map<String, String> DEFAULT_SCENE_NAME = new LinkedHashMap<>();
    static {
        DEFAULT_SCENE_CODE.put("cutbox", "cjGx");
        DEFAULT_SCENE_NAME.put("cutbox", "割箱");
        DEFAULT_SCENE_CODE.put("shelf", "cjHj");
        DEFAULT_SCENE_NAME.put("shelf", "货架");
    }

    /** 应用场景码表（京尹 SceneList 的 Code/Name）。 */
    public static final class SceneMap {
        /**
         * Both maps share the same source keys; code() returns null for an unmapped source, and
         * buildSceneList relies on that to skip the scene.
         */
        public final Map<String, String> codeMap;
        public final Map<String, String> nameMap;
        public SceneMap(Map<String, String> codeMap, Map<String, String> nameMap) {
            this.codeMap = codeMap;
            this.nameMap = nameMap;
        }
        /** @return 该码值对应的场景码。 */
        public String code(String v) { return codeMap.get(v); }
        /** @return 该码值对应的场景名称。 */
        public String name(String v) { return nameMap.get(v); }
    }

    /** 默认码值映射（cutbox→割箱，shelf→货架）。 */
    public static SceneMap defaultSceneMap() {
        // Fresh copies on every call, so separate conversions never share mutable mapping state.
        return new SceneMap(new LinkedHashMap<>(DEFAULT_SCENE_CODE), new LinkedHashMap<>(DEFAULT_SCENE_NAME));
    }

    /**
     * 解析“应用场景码值”配置的 JSON 数组：[{"source":"cutbox","code":"cjGx","name":"割箱"},...]。
     * 配置为空、JSON 非法或无有效条目时返回内置默认映射（cutbox→割箱 / shelf→货架）。
     */
    public static SceneMap parseSceneMap(String json) {
        // Null or blank config falls back to the defaults without trying to parse.
        if (json == null || json.trim().isEmpty()) return defaultSceneMap();
        try {
            Map<String, String> codeMap = new LinkedHashMap<>();
            Map<String, String> nameMap = new LinkedHashMap<>();
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // An entry is skipped when its source is blank or its code is blank after
                // trimming. The code is stored untrimmed, and a missing name becomes "". If two
                // entries share a source, the later one overwrites the earlier.
                String source = trim(o.optString("source"));
                if (source.isEmpty()) continue;
                String code = o.optString("code");
                if (code.trim().isEmpty()) continue;
                codeMap.put(source, code);
                nameMap.put(source, o.optString("name"));
            }
            // A parseable array with no usable entries, and any parse error caught below, both
            // yield the defaults instead of an empty mapping.
            if (codeMap.isEmpty()) return defaultSceneMap();
            return new SceneMap(codeMap, nameMap);
        } catch (Exception e) {
            return defaultSceneMap();
        }
    }

    /**
     * 将识别结果转换为京尹顶层 JSON（字符串），使用默认码值映射。
     *
     * @param results    百度码视结果对象列表（每条对应 imageUrls 同序的一张图）
     * @param imageUrls  与 results 一一对应的原图 URL 列表
     * @param identityId 批次 ID
     * @param recaptureThreshold 翻拍置信度阈值（含）
     */
    public static String convert(List<JSONObject> results,
                                 List<String> imageUrls,
                                 String identityId,
                                 double recaptureThreshold) throws JSONException {
        // Same as the five-argument form, with a fresh default mapping.
        return convert(results, imageUrls, identityId, recaptureThreshold, defaultSceneMap());
    }

    /** 同上，但使用调用方给定的码值映射（如 {@link #parseSceneMap} 的结果）。 */
    public static String convert(List<JSONObject> results,
                                 List<String> imageUrls,
                                 String identityId,
                                 double recaptureThreshold,
                                 SceneMap sceneMap) throws JSONException {
        // These accumulators span the whole batch. Because they are LinkedHashMaps, output order
        // follows first appearance across images, not sorted order.
        Map<String, Long> stats = new LinkedHashMap<>();
        Map<String, String> statNames = new LinkedHashMap<>();
        Map<String, OcrItem> skuList = new LinkedHashMap<>();
        Map<String, List<int[]>> sceneBoxes = new LinkedHashMap<>();
        Map<String, SkuSceneKey> skuScene = new LinkedHashMap<>();
        List<Boolean> fakeFlags = new ArrayList<>();

        // A null list gives n = 0: the output has empty arrays but still carries ResultCode 200.
        int n = results == null ? 0 : results.size();
        for (int i = 0; i < n; i++) {
            JSONObject obj = results.get(i);
            // A null entry still appends a false flag, so position i in fakeFlags keeps matching
            // image i and imageUrls.
            if (obj == null) {
                fakeFlags.add(false);
                continue;
            }
            // 统计 + OCR 明细 + 场景
            accumulateProductStats(obj, stats, statNames);
            accumulateRulesStats(obj, stats, statNames);
            // i becomes element 0 of every box read from this image, which is later output as
            // Location.Index.
            scanResults(obj, i, skuList, sceneBoxes, skuScene, sceneMap);
            // 翻拍判定（recapture_score >= 阈值 即判为翻拍）
            fakeFlags.add(isRecaptured(obj, recaptureThreshold));
        }

        JSONObject data = new JSONObject();
        // A null batch id is written as an empty string, as FakeResultList does below.
        data.put("BatchId", identityId == null ? "" : identityId);
        data.put("Statistics", buildStatistics(stats, statNames));
        data.put("SceneList", buildSceneList(sceneBoxes, sceneMap));
        data.put("SkuList", buildSkuList(skuList));
        data.put("SkuScene", buildSkuScene(skuScene));
        data.put("DuplicateImageList", new JSONArray());
        // Sized by n (the result count), not by imageUrls; missing URLs are filled with "".
        data.put("RequestParam", buildRequestParam(imageUrls, n));
        data.put("FakeResultList", buildFakeResultList(fakeFlags, imageUrls, identityId));
        // 此处不做模糊判定，给空。
        data.put("FuzzyImageList", new JSONArray());

        JSONObject root = new JSONObject();
        root.put("ResultCode", 200);
        root.put("Message", "OK");
        root.put("Data", data);
        return root.toString();
    }

    /** sku_count：sku_num 按 sku_code 记入统计，sku_facing 累加到 "Pm"（排面）统计。 */
    public static void accumulateProductStats(JSONObject obj,
                                              Map<String, Long> stats,
                                              Map<String, String> statNames) {
        // Each entry adds sku_num under its own sku_code and sku_facing under the shared "Pm" key.
        // Example: two entries {sku_code A, sku_num 3, sku_facing 2} give A = 6 and Pm = 4.
        JSONArray skuCounts = obj.optJSONArray("sku_count");
        if (skuCounts == null) return;
        for (int i = 0; i < skuCounts.length(); i++) {
            JSONObject sku = skuCounts.optJSONObject(i);
            if (sku == null) continue;
            String code = trim(sku.optString("sku_code"));
            if (code.isEmpty()) continue;
            addStat(stats, statNames, code, sku.optString("name"), sku.optInt("sku_num"));
            // Runs only for entries with a non-blank sku_code, since blank codes were skipped
            // above.
            addStat(stats, statNames, "Pm", RULE_TYPE_PAIMIAN, sku.optInt("sku_facing"));
        }
    }

    /** rules：条码→"Brand品牌名"，排面→"BrandPm品牌名"；其它类型忽略。 */
    public static void accumulateRulesStats(JSONObject obj,
                                            Map<String, Long> stats,
                                            Map<String, String> statNames) {
        JSONArray rules = obj.optJSONArray("rules");
        if (rules == null) return;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) continue;
            String type = trim(rule.optString("type"));
            String prefix;
            // Example: a 条码 rule with counts {brand X, num 5} adds 5 under "BrandX"; a 排面 rule
            // with the same count adds to "BrandPmX". Both use X as the display name.
            if (RULE_TYPE_PAIMIAN.equals(type)) {
                prefix = "BrandPm";
            } else if (RULE_TYPE_TIAOMA.equals(type)) {
                prefix = "Brand";
            } else {
                continue;
            }
            JSONArray counts = rule.optJSONArray("counts");
            if (counts == null) continue;
            for (int j = 0; j < counts.length(); j++) {
                JSONObject c = counts.optJSONObject(j);
                if (c == null) continue;
                String brand = trim(c.optString("brand"));
                if (brand.isEmpty()) continue;
                addStat(stats, statNames, prefix + brand, brand, c.optInt("num"));
            }
        }
    }

    public static void scanResults(JSONObject obj, int imageIndex,
                                   Map<String, OcrItem> skuList,
                                   Map<String, List<int[]>> sceneBoxes,
                                   Map<String, SkuSceneKey> skuScene,
                                   SceneMap sceneMap) {
        // Each result's box is recorded under its trimmed scene, even when the scene is "". A
        // result without a sku_code is expanded into its sub_sku_info children. Each child brings
        // its own location, layer and scene, while the parent itself never enters skuList.
        JSONArray results = obj.optJSONArray("results");
        if (results == null) return;
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.optJSONObject(i);
            if (r == null) continue;
            String scene = trim(r.optString("scene"));
            String skuCode = trim(r.optString("sku_code"));
            // The same array is shared by sceneBoxes and skuList for this result, so it must not
            // be modified after it is stored.
            int[] loc = readBox(r.optJSONObject("location"), imageIndex);
            if (loc != null) addSceneBox(sceneBoxes, scene, loc);
            if (skuCode.isEmpty()) {
                JSONArray children = r.optJSONArray("sub_sku_info");
                if (children == null) continue;
                for (int c = 0; c < children.length(); c++) {
                    JSONObject child = children.optJSONObject(c);
                    if (child == null) continue;
                    String childCode = trim(child.optString("sku_code"));
                    if (childCode.isEmpty()) continue;
                    int[] childLoc = readBox(child.optJSONObject("location"), imageIndex);
                    // childLoc may be null when the child has no valid box; addSku still registers
                    // the SKU and its layer but adds no location.
                    addSku(skuList, childCode, child.optString("name"), childLoc, child.optInt("layer"));
                    addSkuScene(skuScene, childCode, child.optString("name"), trim(child.optString("scene")), sceneMap);
                }
            } else {
                addSku(skuList, skuCode, r.optString("name"), loc, r.optInt("layer"));
                addSkuScene(skuScene, skuCode, r.optString("name"), scene, sceneMap);
            }
        }
    }

    public static void addStat(Map<String, Long> stats,
                               Map<String, String> statNames,
                               String key, String displayName, int num) {
        // Zero, negative or missing counts (optInt gives 0) neither add to a key nor create it.
        // The first non-blank display name for a key is kept.
        if (num <= 0) return;
        // Summed as long, so large per-image counts add up without int overflow.
        stats.put(key, stats.getOrDefault(key, 0L) + num);
        if (displayName != null && !displayName.trim().isEmpty()) {
            statNames.putIfAbsent(key, displayName.trim());
        }
    }

    public static void addSku(Map<String, OcrItem> skuList, String code, String name,
                              int[] loc, int layer) {
        // Unlike statNames, a later non-blank name overwrites an earlier one. Layers are counted
        // only when positive, one per occurrence. Example: layers 2, 2, 1 give {2=2, 1=1}.
        OcrItem item = skuList.computeIfAbsent(code, k -> new OcrItem());
        if (name != null && !name.trim().isEmpty()) item.name = name.trim();
        if (loc != null) item.locations.add(loc);
        if (layer > 0) item.layerCount.put(layer, item.layerCount.getOrDefault(layer, 0) + 1);
    }

    public static void addSkuScene(Map<String, SkuSceneKey> skuScene, String skuCode,
                                   String name, String scene, SceneMap sceneMap) {
        // Grouping is by SKU code plus the mapped scene name, so an unmapped scene adds no row.
        // The name comes from the first occurrence, and count rises by one per occurrence.
        String sceneName = sceneMap.name(scene);
        if (sceneName == null || skuCode.isEmpty()) return;
        String key = skuCode + "|" + sceneName;
        SkuSceneKey k = skuScene.computeIfAbsent(key, x -> new SkuSceneKey(skuCode, name, sceneName));
        k.count++;
    }

    public static void addSceneBox(Map<String, List<int[]>> sceneBoxes, String scene, int[] loc) {
        // Lists are created lazily per scene value, including the empty scene.
        sceneBoxes.computeIfAbsent(scene, k -> new ArrayList<>()).add(loc);
    }

    // ---- 京尹 JSON 组装 ----

    public static JSONArray buildStatistics(Map<String, Long> stats,
                                            Map<String, String> statNames) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, Long> e : stats.entrySet()) {
            JSONObject o = new JSONObject();
            o.put("Code", e.getKey());
            // Keys without a recorded display name get ""; values are written as decimal strings.
            o.put("Name", statNames.getOrDefault(e.getKey(), ""));
            o.put("Value", String.valueOf(e.getValue()));
            arr.put(o);
        }
        return arr;
    }

    public static JSONArray buildSceneList(Map<String, List<int[]>> sceneBoxes,
                                           SceneMap sceneMap) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, List<int[]>> e : sceneBoxes.entrySet()) {
            // Scenes whose source value has no code in the mapping are left out of SceneList
            // entirely.
            String code = sceneMap.code(e.getKey());
            String name = sceneMap.name(e.getKey());
            if (code == null) continue;
            JSONObject o = new JSONObject();
            o.put("Code", code);
            o.put("Name", name);
            o.put("Location", buildLocations(e.getValue()));
            arr.put(o);
        }
        return arr;
    }

    public static JSONArray buildSkuList(Map<String, OcrItem> skuList) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, OcrItem> e : skuList.entrySet()) {
            JSONObject o = new JSONObject();
            o.put("Code", e.getKey());
            // An item created only from entries without a non-blank name keeps null, written as
            // "".
            o.put("Name", e.getValue().name == null ? "" : e.getValue().name);
            o.put("Location", buildLocations(e.getValue().locations));
            o.put("LayerCountDetail", buildLayerCountDetail(e.getValue().layerCount));
            arr.put(o);
        }
        return arr;
    }

    public static JSONArray buildSkuScene(Map<String, SkuSceneKey> skuScene) throws JSONException {
        JSONArray arr = new JSONArray();
        for (SkuSceneKey k : skuScene.values()) {
            JSONObject o = new JSONObject();
            o.put("Code", k.code);
            o.put("Name", k.name == null ? "" : k.name);
            // count is always at least 1, since each entry is created and incremented in the same
            // call.
            o.put("SkuCount", k.count);
            o.put("Scene", k.scene);
            arr.put(o);
        }
        return arr;
    }

    /**
     * RequestParam：按处理顺序列出输入图片（ImageUrl + 下标 Index），与 results 下标一一对应。
     */
    public static JSONArray buildRequestParam(List<String> imageUrls, int n) throws JSONException {
        JSONArray arr = new JSONArray();
        // Index is written as a string, matching FakeResultList.
        for (int i = 0; i < n; i++) {
            JSONObject o = new JSONObject();
            o.put("ImageUrl", imageUrlAt(imageUrls, i));
            o.put("Index", String.valueOf(i));
            arr.put(o);
        }
        return arr;
    }

    public static JSONArray buildFakeResultList(List<Boolean> fakeFlags,
                                                List<String> imageUrls,
                                                String identityId) throws JSONException {
        JSONArray arr = new JSONArray();
        // fakeFlags holds exactly one flag per processed result, so its size equals n in convert.
        for (int i = 0; i < fakeFlags.size(); i++) {
            JSONObject o = new JSONObject();
            o.put("ImageUrl", imageUrlAt(imageUrls, i));
            o.put("IdentityId", identityId == null ? "" : identityId);
            // Boolean.TRUE.equals treats a null element as false.
            o.put("Result", Boolean.TRUE.equals(fakeFlags.get(i)));
            o.put("Index", String.valueOf(i));
            arr.put(o);
        }
        return arr;
    }

    public static JSONArray buildLocations(List<int[]> locations) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int[] loc : locations) {
            JSONObject o = new JSONObject();
            // Unpacks the readBox layout: element 0 is the image index and elements 1 to 4 are
            // left, top, width and height.
            o.put("Left", loc[1]);
            o.put("Top", loc[2]);
            o.put("Width", loc[3]);
            o.put("Height", loc[4]);
            o.put("Index", loc[0]);
            arr.put(o);
        }
        return arr;
    }

    /**
     * Entries come out in first-seen layer order, not sorted by layer.
     */
    public static JSONArray buildLayerCountDetail(Map<Integer, Integer> layerCount) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Integer, Integer> e : layerCount.entrySet()) {
            JSONObject o = new JSONObject();
            o.put("Count", e.getValue());
            o.put("Layer", e.getKey());
            arr.put(o);
        }
        return arr;
    }

    // ---- util ----

    /** @return int[]{imageIndex, left, top, width, height}，坐标小于 0 钳为 0；无效返回 null。 */
    public static int[] readBox(JSONObject loc, int imageIndex) {
        if (loc == null) return null;
        // Missing width or height reads as 0 and rejects the box. Negative left or top is clamped,
        // so left -5 becomes 0.
        int width = loc.optInt("width");
        int height = loc.optInt("height");
        if (width <= 0 || height <= 0) return null;
        return new int[]{imageIndex, Math.max(0, loc.optInt("left")), Math.max(0, loc.optInt("top")),
                width, height};
    }

    public static boolean isRecaptured(JSONObject obj, double recaptureThreshold) {
        if (obj == null) return false;
        Double score = readRecaptureScore(obj);
        // The threshold is inclusive: with threshold 0.8 a score of 0.8 counts as recaptured. A
        // missing or unreadable score never does.
        return score != null && score >= recaptureThreshold;
    }

    public static Double readRecaptureScore(JSONObject obj) {
        if (obj == null) return null;
        Object scoreRaw = obj.opt("recapture_score");
        // Accepts a JSON number or a numeric string ("0.9" gives 0.9). JSON null, other types and
        // unparseable strings all give null.
        if (scoreRaw == null || JSONObject.NULL.equals(scoreRaw)) return null;
        if (scoreRaw instanceof Number) {
            return ((Number) scoreRaw).doubleValue();
        }
        if (scoreRaw instanceof String) {
            try {
                return Double.parseDouble(((String) scoreRaw).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    public static String imageUrlAt(List<String> imageUrls, int index) {
        // A null list or an index past the end gives "", as does a null element below.
        if (imageUrls == null || index >= imageUrls.size()) return "";
        String v = imageUrls.get(index);
        return v == null ? "" : v;
    }

    public static String trim(String v) {
        // Null-tolerant trim used across the class so that later isEmpty checks cannot throw.
        return v == null ? "" : v.trim();
    }

    /**
     * Aggregates one SKU code across every image in the batch: the last non-blank name, all valid
     * boxes, and occurrences per layer.
     */
    public static final class OcrItem {
        public String name;
        public final List<int[]> locations = new ArrayList<>();
        public final Map<Integer, Integer> layerCount = new LinkedHashMap<>();
    }

    /**
     * Holds one SKU-and-scene row, and its count is incremented in place by addSkuScene.
     */
    public static final class SkuSceneKey {
        public final String code;
        public final String name;
        public final String scene;
        public int count;

        public SkuSceneKey(String code, String name, String scene) {
            this.code = code;
            this.name = name;
            this.scene = scene;
        }
    }
}
