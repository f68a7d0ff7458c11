// Stand-in for the recognition services the app talks to (the cloud token service behind the
// backend action BaiDu.API.GetAccessToken, the retail shelf recognition endpoint whose URL the app
// reads from CM01 BaiduOcrApiUrl4CPR/4Order/4TECHEN/4_{type}, and BaiDu.AiOnServer.Submit).
// Answers are computed from what is sent: the token from the key, the boxes from the image.
package vsfa.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public final class AiHandlers {
    /** Path of the shelf recognition endpoint; CM01 BaiduOcrApiUrl4* = server base + this. */
    public static final String PATH_RETAIL_DETECT = "/ai/retail/detect";

    /** Submissions of BaiDu.AiOnServer.Submit, newest last. */
    public static final List<JsonObject> SUBMITTED = new ArrayList<>();

    /**
     * WebApi actions: request envelope {DomainID, PersonID, ..., Parameters:{...}} -> reply Data.
     * An IllegalArgumentException is a refused request (ResultCode != 0, its message as Message).
     */
    public static Map<String, Function<JsonObject, JsonElement>> actions() {
        Map<String, Function<JsonObject, JsonElement>> map = new LinkedHashMap<>();
        map.put("BaiDu.API.GetAccessToken", AiHandlers::getAccessToken);
        map.put("BaiDu.AiOnServer.Submit", AiHandlers::aiOnServerSubmit);
        return map;
    }

    /** Plain paths: (query string, request body) -> reply body (JSON text). */
    public static Map<String, BiFunction<String, byte[], String>> paths() {
        Map<String, BiFunction<String, byte[], String>> map = new LinkedHashMap<>();
        map.put(PATH_RETAIL_DETECT, AiHandlers::retailDetect);
        return map;
    }

    private static JsonObject params(JsonObject envelope) {
        JsonElement p = envelope.get("Parameters");
        return p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
    }

    private static String hex(byte[] data, int length) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Data.Credentials = JSON text {access_token, expires_in}; the token follows from the key. */
    static JsonElement getAccessToken(JsonObject envelope) {
        String ak = params(envelope).has("AK") ? params(envelope).get("AK").getAsString() : "";
        if (ak.trim().isEmpty()) throw new IllegalArgumentException("AK is empty");
        JsonObject credentials = new JsonObject();
        credentials.addProperty("access_token", "24." + hex(ak.getBytes(StandardCharsets.UTF_8), 16));
        credentials.addProperty("expires_in", 2592000);
        JsonObject data = new JsonObject();
        data.addProperty("Credentials", credentials.toString());
        return data;
    }

    static JsonElement aiOnServerSubmit(JsonObject envelope) {
        JsonObject p = params(envelope);
        synchronized (SUBMITTED) {
            SUBMITTED.add(p);
        }
        JsonObject data = new JsonObject();
        data.add("ImageGroupID", p.get("ImageGroupID"));
        data.addProperty("ResultCount", p.has("Results") && p.get("Results").isJsonObject() ? p.getAsJsonObject("Results").size() : 0);
        return data;
    }

    /** The image of a JSON body {image, threshold, rule...} or of a form body image=...&... */
    private static byte[] image(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        String base64 = null;
        if (text.startsWith("{")) {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            if (json.has("image")) base64 = json.get("image").getAsString();
        } else {
            for (String pair : text.split("&")) {
                if (pair.startsWith("image=")) base64 = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        return base64 == null ? null : Base64.getDecoder().decode(base64);
    }

    private static JsonObject error(int code, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("error_code", code);
        json.addProperty("error_msg", msg);
        return json;
    }

    /**
     * One box per run (at least 1/20 of the width) of like-coloured columns along the middle row of
     * the picture (up to 20);
     * each is named by its colour ("SKU-RRGGBB"), scored by how even the run is.
     */
    static String retailDetect(String query, byte[] body) {
        try {
            byte[] data = image(body);
            if (data == null) return error(216101, "param image not exist").toString();
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) return error(216201, "image format error").toString();
            int w = img.getWidth(), h = img.getHeight(), y = h / 2;
            JsonArray results = new JsonArray();
            int start = 0;
            for (int x = 1; x <= w && results.size() < 20; x++) {
                if (x < w && near(img.getRGB(x, y), img.getRGB(start, y))) continue;
                // Narrow runs are the blur between two colours, not an item.
                if (x - start < Math.max(2, w / 20)) {
                    start = x;
                    continue;
                }
                int rgb = img.getRGB(start + (x - start) / 2, y) & 0xffffff;
                JsonObject location = new JsonObject();
                location.addProperty("left", start);
                location.addProperty("top", 0);
                location.addProperty("width", x - start);
                location.addProperty("height", h);
                JsonObject item = new JsonObject();
                item.addProperty("name", String.format("SKU-%06X", rgb));
                item.addProperty("score", Math.min(0.99, 0.5 + (x - start) / (double) w));
                item.add("location", location);
                results.add(item);
                start = x;
            }
            CRC32 crc = new CRC32();
            crc.update(data);
            JsonObject json = new JsonObject();
            json.addProperty("log_id", crc.getValue());
            json.addProperty("layer_complete", 1);
            json.add("results", results);
            return json.toString();
        } catch (Exception e) {
            return error(282000, "internal error: " + e.getMessage()).toString();
        }
    }

    private static boolean near(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) < 24
                && Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) < 24
                && Math.abs((a & 0xff) - (b & 0xff)) < 24;
    }
}
