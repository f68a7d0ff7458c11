// Stand-in for the recognition services the app talks to (the cloud token service behind the
// backend action BaiDu.API.GetAccessToken, the ID-card and bank-card OCR under BaiduOcrApiUrl4Aip, the retail shelf recognition endpoint whose URL the app
// reads from CM01 BaiduOcrApiUrl4CPR/4Order/4TECHEN/4_{type}, and BaiDu.AiOnServer.Submit), and a plain stand-in for
// the cloud face-match service (also under BaiduOcrApiUrl4Aip): it compares the two pictures as pictures, finding no faces.
// Answers are computed from what is sent: the token from the key, the boxes from the image, the match score from the two images.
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

    /** Paths of the card OCR endpoints; CM01 BaiduOcrApiUrl4Aip = server base. */
    public static final String PATH_OCR_IDCARD = "/rest/2.0/ocr/v1/idcard";
    public static final String PATH_OCR_BANKCARD = "/rest/2.0/ocr/v1/bankcard";
    /** Path of the face-match endpoint; CM01 BaiduOcrApiUrl4Aip = server base. */
    public static final String PATH_FACE_MATCH = "/rest/2.0/face/v3/match";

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
        map.put(PATH_OCR_IDCARD, AiHandlers::idCard);
        map.put(PATH_OCR_BANKCARD, AiHandlers::bankCard);
        map.put(PATH_FACE_MATCH, AiHandlers::faceMatch);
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
     * each is named by its colour ("SKU-RRGGBB", each channel rounded to a step of 0x33 so that a
     * re-compressed photo keeps its names), scored by how even the run is.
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
                int rgb = steps(img.getRGB(start + (x - start) / 2, y));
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

    /**
     * The digits the picture shows, read along its middle row: each dark bar on the light card is
     * one digit, its grey level (0 black .. 9 x 20) the digit's value, 10 x 20 standing for X.
     */
    static String cardNumber(BufferedImage img) {
        int w = img.getWidth(), y = img.getHeight() / 2;
        StringBuilder digits = new StringBuilder();
        int start = -1;
        for (int x = 0; x <= w; x++) {
            int grey = x < w ? grey(img.getRGB(x, y)) : 255;
            if (grey < 220 && start < 0) start = x;
            if (grey >= 220 && start >= 0) {
                // The grey of the bar is read in its middle, away from the blur of its edges.
                int d = (int) Math.round(grey(img.getRGB((start + x) / 2, y)) / 20.0);
                if (x - start >= 2) digits.append(d >= 10 ? "X" : String.valueOf(d));
                start = -1;
            }
        }
        return digits.toString();
    }

    private static int grey(int rgb) {
        return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
    }

    private static BufferedImage readImage(byte[] body) throws java.io.IOException {
        byte[] data = image(body);
        return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
    }

    /** ID card front: image_status normal when 18 digits are read, words_result with the number (the name is not read). */
    static String idCard(String query, byte[] body) {
        try {
            BufferedImage img = readImage(body);
            if (img == null) return error(216201, "image format error").toString();
            String number = cardNumber(img);
            JsonObject json = new JsonObject();
            json.addProperty("log_id", number.hashCode() & 0x7fffffff);
            json.addProperty("image_status", number.length() == 18 ? "normal" : "non_idcard");
            JsonObject words = new JsonObject();
            words.add("公民身份号码", words(number));
            words.add("姓名", words(""));
            json.add("words_result", words);
            json.addProperty("words_result_num", words.size());
            return json.toString();
        } catch (Exception e) {
            return error(282000, "internal error: " + e.getMessage()).toString();
        }
    }

    /** Bank card: result.bank_card_number as read (grouped by 4), bank_card_type 0 when none is read; the bank name is not read. */
    static String bankCard(String query, byte[] body) {
        try {
            BufferedImage img = readImage(body);
            if (img == null) return error(216201, "image format error").toString();
            String number = cardNumber(img);
            JsonObject result = new JsonObject();
            result.addProperty("bank_card_number", number.replaceAll("(.{4})(?=.)", "$1 "));
            result.addProperty("bank_name", "");
            result.addProperty("bank_card_type", number.isEmpty() ? 0 : 1);
            JsonObject json = new JsonObject();
            json.addProperty("log_id", number.hashCode() & 0x7fffffff);
            json.add("result", result);
            return json.toString();
        } catch (Exception e) {
            return error(282000, "internal error: " + e.getMessage()).toString();
        }
    }

    /**
     * Face match of a JSON array body [{image, image_type BASE64, ...}, {...}] with an access_token in the query:
     * result.score (0..100) is how alike the two pictures' 16 x 16 grey thumbnails are (their correlation), so the
     * same picture scores about 100 and unrelated ones about 0.
     */
    static String faceMatch(String query, byte[] body) {
        try {
            if (query == null || !query.matches("(.*&)?access_token=[^&]+.*")) return error(110, "Access token invalid or no longer valid").toString();
            JsonArray images = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
            double[][] thumbs = new double[2][];
            for (int i = 0; i < 2; i++) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(images.get(i).getAsJsonObject().get("image").getAsString())));
                if (img == null) return error(222203, "image check fail").toString();
                thumbs[i] = thumbnail(img, 16);
            }
            double[] a = thumbs[0], b = thumbs[1];
            double ma = 0, mb = 0, ab = 0, aa = 0, bb = 0;
            for (int i = 0; i < a.length; i++) {
                ma += a[i] / a.length;
                mb += b[i] / b.length;
            }
            for (int i = 0; i < a.length; i++) {
                ab += (a[i] - ma) * (b[i] - mb);
                aa += (a[i] - ma) * (a[i] - ma);
                bb += (b[i] - mb) * (b[i] - mb);
            }
            double score = aa == 0 || bb == 0 ? 0 : Math.max(0, ab / Math.sqrt(aa * bb)) * 100;
            JsonObject result = new JsonObject();
            result.addProperty("score", Math.round(score * 100) / 100.0);
            JsonObject json = new JsonObject();
            json.addProperty("error_code", 0);
            json.addProperty("error_msg", "SUCCESS");
            json.add("result", result);
            return json.toString();
        } catch (Exception e) {
            return error(282000, "internal error: " + e.getMessage()).toString();
        }
    }

    /** The picture's grey levels averaged over size x size equal cells. */
    private static double[] thumbnail(BufferedImage img, int size) {
        double[] sum = new double[size * size];
        int[] count = new int[size * size];
        int w = img.getWidth(), h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = (y * size / h) * size + x * size / w;
                sum[cell] += grey(img.getRGB(x, y));
                count[cell]++;
            }
        }
        for (int i = 0; i < sum.length; i++) sum[i] = count[i] == 0 ? 0 : sum[i] / count[i];
        return sum;
    }

    private static JsonObject words(String text) {
        JsonObject w = new JsonObject();
        w.addProperty("words", text);
        return w;
    }

    private static int steps(int rgb) {
        int r = Math.round(((rgb >> 16) & 0xff) / 51f) * 51, g = Math.round(((rgb >> 8) & 0xff) / 51f) * 51, b = Math.round((rgb & 0xff) / 51f) * 51;
        return (r << 16) | (g << 8) | b;
    }

    private static boolean near(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) < 24
                && Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) < 24
                && Math.abs((a & 0xff) - (b & 0xff)) < 24;
    }
}
