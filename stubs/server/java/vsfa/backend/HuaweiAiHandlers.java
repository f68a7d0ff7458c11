// Stand-in for the backend's Huawei recognition actions (Huawei.OCR.CustomerDoorPhotosCompare: the
// stored door photo against the new one; Huawei.OCR.Scene: shelf photos of one scene). The photos
// are those the app uploaded, found by the path their URL ends with; answers are computed from them.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

public final class HuaweiAiHandlers {
    /** Two door photos count as the same store from this similarity (share of equal hash bits). */
    static final double DOOR_PHOTO_MATCH_SIMILARITY = 0.8;

    public static Map<String, Function<JsonObject, JsonElement>> actions(Store store) {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("Huawei.OCR.CustomerDoorPhotosCompare", r -> compareDoorPhotos(store, r));
        map.put("Huawei.OCR.Scene", r -> scene(store, r));
        return map;
    }

    private static JsonObject params(JsonObject envelope) {
        JsonElement p = envelope.get("Parameters");
        return p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
    }

    /** The uploaded file the URL points at: the longest uploaded path the URL ends with. */
    private static byte[] uploaded(Store store, String url) {
        String best = null;
        for (Map.Entry<String, ByteArrayOutputStream> e : store.files.entrySet()) {
            String path = e.getKey().replaceFirst("^/+", "");
            if (!path.isEmpty() && url.endsWith(path) && e.getValue().size() > 0 && (best == null || path.length() > best.length())) best = e.getKey();
        }
        if (best == null) throw new IllegalArgumentException("图片不存在:" + url);
        return store.files.get(best).toByteArray();
    }

    private static BufferedImage image(byte[] data, String url) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) throw new IllegalArgumentException("图片格式有误:" + url);
            return img;
        } catch (IOException e) {
            throw new IllegalArgumentException("图片格式有误:" + url);
        }
    }

    /** Difference hash: 9x8 grey picture, one bit per pixel brighter than its right neighbour. */
    static long dHash(BufferedImage img) {
        BufferedImage small = new BufferedImage(9, 8, BufferedImage.TYPE_BYTE_GRAY);
        small.getGraphics().drawImage(img.getScaledInstance(9, 8, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        long hash = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                hash = (hash << 1) | ((small.getRaster().getSample(x, y, 0) > small.getRaster().getSample(x + 1, y, 0)) ? 1 : 0);
            }
        }
        return hash;
    }

    /** Data {Similarity: equal bits of the two hashes / 64, IsMatched: Similarity >= 0.8}. */
    static JsonElement compareDoorPhotos(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        String oldUrl = BackendServer.str(p, "OldImageUrl"), newUrl = BackendServer.str(p, "NewImageUrl");
        if (oldUrl.isEmpty() || newUrl.isEmpty()) throw new IllegalArgumentException("缺少图片地址");
        long diff = dHash(image(uploaded(store, oldUrl), oldUrl)) ^ dHash(image(uploaded(store, newUrl), newUrl));
        double similarity = 1 - Long.bitCount(diff) / 64d;
        JsonObject data = new JsonObject();
        data.addProperty("Similarity", similarity);
        data.addProperty("IsMatched", similarity >= DOOR_PHOTO_MATCH_SIMILARITY);
        return data;
    }

    /**
     * Data.JSON = {result:[{index, items:[{name, score, location}]}]}: per photo of ImageUrlList
     * the boxes the shelf recognition stand-in (AiHandlers.retailDetect) finds in it.
     */
    static JsonElement scene(Store store, JsonObject envelope) {
        JsonObject p = params(envelope);
        if (!p.has("ImageUrlList") || !p.get("ImageUrlList").isJsonArray()) throw new IllegalArgumentException("缺少ImageUrlList");
        JsonArray result = new JsonArray();
        JsonArray urls = p.getAsJsonArray("ImageUrlList");
        for (int i = 0; i < urls.size(); i++) {
            JsonObject body = new JsonObject();
            body.addProperty("image", Base64.getEncoder().encodeToString(uploaded(store, urls.get(i).getAsString())));
            JsonObject detected = JsonParser.parseString(AiHandlers.retailDetect(null, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8))).getAsJsonObject();
            if (detected.has("error_code")) throw new IllegalArgumentException(detected.get("error_msg").getAsString());
            JsonObject one = new JsonObject();
            one.addProperty("index", i);
            one.add("items", detected.getAsJsonArray("results"));
            result.add(one);
        }
        JsonObject json = new JsonObject();
        json.add("result", result);
        JsonObject data = new JsonObject();
        data.addProperty("JSON", json.toString());
        return data;
    }
}
