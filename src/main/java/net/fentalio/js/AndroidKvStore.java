/*
 * Stores string values per module, one JSON object file per module under files/easyjs-kv,
 * splitting each "module:key" argument at its first colon into file name and property name. get,
 * set and remove each reload the whole module file through readModule and work on that in-memory
 * JSONObject; set and remove then write the whole object back through writeModule. A file that
 * cannot be read or parsed is renamed aside and treated as empty, so the next write starts from an
 * empty object. Writes go to a synced temporary file that ScriptInstaller.atomicReplace then swaps
 * in.
 */
package net.fentalio.js;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.js.core.KvStore;
import net.fentalio.js.core.ScriptInstaller;

import org.json.JSONObject;

/**
 * 宿主注入的 LS (localStorage) 持久层实现: 以 {@code context.getFilesDir()/easyjs-kv/<module>.json}
 * 存每个模块的键值(调用方传 {@code "module:key"}; 模块 = 冒号前).
 *
 * 协议/坑:
 * 1. key 无 ':' 时整串作模块名, 键为空串
 * 2. 每次读/写都是整文件读改写
 * 3. 读时文件损坏 → 隔离为 {@code <module>.json.corrupt.<ts>} + 按空数据处理(不崩)
 * 4. 写先落 tmp + fsync, 再原子替换 ({@link ScriptInstaller#atomicReplace}); 替换失败保留旧数据
 * 5. corrupt 隔离文件名带毫秒戳, 不自动清理
 */
public final class AndroidKvStore implements KvStore {

    public static final String TAG = "EasyJS.Kv";

    public final Context appContext;
    public final File dir;   // files/easyjs-kv

    public AndroidKvStore(Context context) {
        // Holds the application context, so the store is not tied to the lifetime of whatever
        // context was passed in.
        this.appContext = context.getApplicationContext();
        this.dir = new File(appContext.getFilesDir(), "easyjs-kv");
    }

    @Override
    public String get(String moduleKey) {
        String module = moduleOf(moduleKey);
        String k = keyOf(moduleKey);
        JSONObject root = readModule(module);
        // A missing, empty or just-quarantined file comes back as an empty object, so each of
        // those cases returns null here.
        if (root == null || !root.has(k)) return null;
        // org.json: 值为 JSON null 时 has()=true, 真 null 要先判 isNull, 否则 optString 返回 "null" 字串
        if (root.isNull(k)) return null;
        // set stores values as JSON strings, so optString gives back exactly the text that was
        // passed in.
        return root.optString(k);
    }

    @Override
    public void set(String moduleKey, String jsonValue) {
        if (jsonValue == null) {
            // 契约: remove 等价 set null; 复用单一代码路径
            remove(moduleKey);
            return;
        }
        String module = moduleOf(moduleKey);
        String k = keyOf(moduleKey);
        JSONObject root = readModule(module);
        if (root == null) return;
        try {
            // The value goes in as a string property, not as parsed JSON, so "{\"a\":1}" is kept
            // as text and returned unchanged by get.
            root.put(k, jsonValue);
        } catch (Exception e) {
            LogEx.w(TAG, "set", "put failed", "key=", moduleKey, e);
            return;
        }
        // The whole object is written back, including every other key of the module that was read
        // above.
        writeModule(module, root);
    }

    @Override
    public void remove(String moduleKey) {
        String module = moduleOf(moduleKey);
        String k = keyOf(moduleKey);
        JSONObject root = readModule(module);
        if (root == null) return;
        if (root.remove(k) == null) return;  // 本就没有, 不引起写盘(防无谓 IO)
        writeModule(module, root);
    }

    /** "catalog:zh" → "catalog"; 没冒号时返回整串 */
    public static String moduleOf(String moduleKey) {
        // Only the first colon splits, so "a:b:c" gives module "a" and key "b:c".
        int i = moduleKey.indexOf(':');
        if (i < 0) return moduleKey;
        return moduleKey.substring(0, i);
    }

    /** "catalog:zh" → "zh"; 没冒号时返回空串 */
    public static String keyOf(String moduleKey) {
        int i = moduleKey.indexOf(':');
        // Every colon-free key of a module maps to the same "" property, e.g. "catalog" → module
        // "catalog", key "".
        if (i < 0) return "";
        return moduleKey.substring(i + 1);
    }

    /** 读 {@code <module>.json}; 文件不存在或为空返空 JSONObject; 损坏则隔离后也返空 JSONObject */
    public final JSONObject readModule(String module) {
        File f = new File(dir, module + ".json");
        // Reading creates nothing; the directory and file appear only on the first write.
        if (!f.exists()) return new JSONObject();
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] buf = new byte[(int) raf.length()];
            raf.readFully(buf);
            if (buf.length == 0) return new JSONObject();
            // Anything that is not a JSON object, such as a top-level array, throws JSONException
            // and ends up quarantined.
            return new JSONObject(new String(buf, StandardCharsets.UTF_8));
        } catch (Exception e) {
            quarantineCorrupted(f, module, e);
            return new JSONObject();
        }
    }

    public final void quarantineCorrupted(File f, String module, Exception cause) {
        // 隔离命名带毫秒戳; 旧 .corrupt 不自动清(排障证据)
        String stamp = String.valueOf(System.currentTimeMillis());
        File corrupt = new File(dir, module + ".json.corrupt." + stamp);
        // renameTo reports failure by returning false rather than throwing; the damaged file then
        // stays in place and is read again on the next access.
        boolean ok = f.renameTo(corrupt);
        // 不抛: 数据文件损坏时降级读空, 不阻断业务. rename 失败也只记日志
        LogEx.w(TAG, "readModule", "corrupted, fallback empty",
                "module=", module, "quarantined=", ok, ok ? corrupt.getName() : "(rename failed, kept in place)",
                cause);
    }

    /**
     * 整文件快照写: tmp → fsync → 原子替换. 失败时只记日志, 不抛异常
     */
    public final void writeModule(String module, JSONObject root) {
        // The mkdirs result is ignored; if the directory is still missing, opening tmp throws and
        // the write is only logged.
        dir.mkdirs();
        File target = new File(dir, module + ".json");
        File tmp = new File(dir, module + ".json.tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
            // Syncing before the replace puts the bytes on disk before the new file takes the
            // target's place.
            fos.getFD().sync();
        } catch (IOException e) {
            LogEx.w(TAG, "writeModule", "write tmp failed", "module=", module, e);
            return;  // tmp 残片下次写会被覆盖, 不必手动清
        }
        // The result is only logged; set and remove callers get no signal that a write did not
        // land.
        boolean ok = ScriptInstaller.atomicReplace(target, tmp);
        if (!ok) LogEx.w(TAG, "writeModule", "atomic replace failed(旧数据保留)", "module=", module);
    }
}
