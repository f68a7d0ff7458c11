/*
 * Supplies module source and bytecode to the script runtime from two places: packaged assets under
 * js and downloaded files under files/js. Each lookup goes through resolveFor, which reads the
 * builtin manifest, validates any external package (signature against the configured public key,
 * then md5 of the .js and .qjsc files), and lets ScriptPackageResolver choose one; loadSource and
 * loadBytecode then read the file for the chosen origin. listInstalled merges module names from
 * both places, resolves each one, and caches the list under installedVersion, which setPublicKey
 * and outside callers bump to invalidate it. Builtin module names are listed once and cached only
 * after a listing succeeds.
 */
package net.fentalio.js;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.fentalio.js.core.JsEngineException;
import net.fentalio.js.core.JsEngineListener;
import net.fentalio.js.core.ManifestParser;
import net.fentalio.js.core.ScriptInstaller;
import net.fentalio.js.core.ScriptPackage;
import net.fentalio.js.core.ScriptPackageResolver;
import net.fentalio.js.core.ScriptSigner;
import net.fentalio.js.core.ScriptSourceProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS 脚本来源: 内置包在 {@code assets/js}, 外部包在 {@code files/js}.
 *
 * <p>每个模块由 {@code <name>.json} manifest 描述, 源码为 {@code <name>.js}, 可选字节码为 {@code <name>.qjsc}.
 * 外部包须经公钥验签, 且 js/qjsc 的 md5 与 manifest 一致才会被采用; 缺 qjsc 时按纯源码包处理.
 * 内置包与外部包二者取其一的策略委托 {@link ScriptPackageResolver}.</p>
 */
public final class AndroidScriptRepository implements ScriptSourceProvider {

    /**
     * Asset paths are built from this as "js/<name>.json", "js/<name>.js" and "js/<name>.qjsc".
     */
    public static final String ASSET_DIR = "js";
    /** 外部目录({@code files/js}). */
    public static final String EXTERNAL_DIR = "js";

    public final Context appContext;
    public final JsEngineListener listener;
    public final ScriptPackageResolver resolver;
    /**
     * Volatile so a key set on one thread is seen by validateExternal on another; while null,
     * every external package is rejected.
     */
    public volatile PublicKey publicKey;
    /**
     * Starts at 0; any increment makes the next listInstalled rescan instead of returning
     * cachedInstalled.
     */
    public final AtomicLong installedVersion = new AtomicLong(0);
    /** 已安装列表缓存, installedVersion 变化即失效. */
    public volatile Snapshot cachedInstalled;
    /** 已枚举的内置模块名(assets/js/*.json)缓存; 仅枚举成功后才缓存. */
    public volatile java.util.Set<String> builtinModuleNames;

    /**
     * Pairs the list with the version read before the scan, so a bump that lands during a scan
     * leaves this snapshot stale for the next call.
     */
    public static final class Snapshot {
        public final long version;
        public final List<ScriptPackage> installed;
        public Snapshot(long version, List<ScriptPackage> installed) {
            this.version = version;
            this.installed = installed;
        }
    }

    /** 一次 assets/js 枚举结果: confirmed=true 表示枚举成功（names 即真实集合, 含合法空集）;
     *  confirmed=false 表示枚举异常 — 调用方不可缓存为权威空集, 下次重试. */
    public static final class AssetsListing {
        public final java.util.Set<String> names;
        public final boolean confirmed;
        /**
         * Null whenever confirmed is true; otherwise the exception's text, used only for logging.
         */
        public final String failure;
        public AssetsListing(java.util.Set<String> names, boolean confirmed, String failure) {
            this.names = names;
            this.confirmed = confirmed;
            this.failure = failure;
        }
    }

    public AndroidScriptRepository(Context appContext, JsEngineListener listener) {
        this.appContext = appContext.getApplicationContext();
        this.listener = listener;
        this.resolver = new ScriptPackageResolver(listener);
    }

    public void bumpInstalledVersion() {
        installedVersion.incrementAndGet();
    }

    @Override
    public long installedVersion() {
        return installedVersion.get();
    }

    /**
     * 配置外部包验签公钥(Base64 X.509); null 表示清空. 公钥变更后 bump 已装版本,
     * 使已装列表按新公钥重新校验.
     */
    public AndroidScriptRepository setPublicKey(String base64X509PublicKey) throws JsEngineException {
        // parsePublicKey runs before the assignment, so if it throws the old key stays and the
        // version is not bumped.
        this.publicKey = base64X509PublicKey == null ? null
                : ScriptSigner.parsePublicKey(base64X509PublicKey);
        // Bumped on clearing too, since a cleared key now rejects every external package that was
        // listed before.
        bumpInstalledVersion();
        return this;
    }

    @Override
    public String loadSource(String moduleName) {
        // Nothing is cached here: each call rereads the manifests and redoes the external
        // signature and md5 checks.
        ScriptPackage pkg = resolveFor(moduleName, /*withBytecode*/ false);
        if (pkg == null) return null;
        try {
            if (pkg.origin == ScriptPackage.ORIGIN_EXTERNAL) {
                File f = new File(externalDir(), moduleName + ".js");
                return readText(f);
            }
            return readAsset(ASSET_DIR + "/" + moduleName + ".js");
        } catch (IOException e) {
            // The listener hears every read failure before any fallback is tried.
            listener.onFallback(moduleName, "source read failed: " + e);
            // 外部源读失败 → 尝试读内置源码
            if (pkg.origin == ScriptPackage.ORIGIN_EXTERNAL) {
                // The asset is tried even when the module has no builtin manifest; a missing asset
                // then gives null.
                try { return readAsset(ASSET_DIR + "/" + moduleName + ".js"); }
                catch (IOException ignored) { return null; }
            }
            return null;
        }
    }

    /**
     * 读取已解析包的字节码; 包未声明 md5Qjsc 或读取失败时返回 null.
     */
    @Override
    public byte[] loadBytecode(String moduleName) {
        ScriptPackage pkg = resolveFor(moduleName, /*withBytecode*/ true);
        // A package without md5Qjsc has no bytecode, including the source-only package
        // validateExternal builds when the external .qjsc is missing.
        if (pkg == null || pkg.md5Qjsc == null) return null;
        try {
            if (pkg.origin == ScriptPackage.ORIGIN_EXTERNAL) {
                File f = new File(externalDir(), moduleName + ".qjsc");
                return readBytes(f);
            }
            return readAssetBytes(ASSET_DIR + "/" + moduleName + ".qjsc");
        } catch (IOException e) {
            // Unlike loadSource, a failed external bytecode read does not fall back to the asset
            // copy.
            listener.onFallback(moduleName, "bytecode read failed: " + e);
            return null;
        }
    }

    /** 解析目标包: 内置 manifest 与已校验的外部包交给 {@link ScriptPackageResolver} 取其一. */
    public final ScriptPackage resolveFor(String moduleName, boolean withBytecode) {
        ScriptPackage builtin = readBuiltinManifest(moduleName);
        // Both sides are always evaluated, so external rejections are reported to the listener
        // even when a builtin package exists.
        ScriptPackage external = validateExternal(moduleName);
        return resolver.resolve(moduleName, builtin, external);
    }

    // ── 已装列表：内置 assets ∪ 外部 files/js ─────────────────────

    /** 已装清单. 结果按 installedVersion 缓存, 版本一致时直接命中. */
    @Override
    public List<ScriptPackage> listInstalled() {
        // The version is read before the cache and stored with the new snapshot, so a bump after
        // this point forces another scan next time.
        long version = installedVersion.get();
        Snapshot snapshot = cachedInstalled;
        if (snapshot != null && snapshot.version == version) {
            // 不可变(Collections.unmodifiableList): 消费方只读, 不会污染缓存;
            // 想改自己 new ArrayList<>(list) 即可.
            return snapshot.installed;
        }
        // Callers that miss the cache at the same time each scan; whichever assignment runs last
        // becomes the cached snapshot.
        List<ScriptPackage> installed = Collections.unmodifiableList(scanInstalled());
        cachedInstalled = new Snapshot(version, installed);
        return installed;
    }

    /** 已装包的 versionCode; 未装返回 0. */
    public int installedVersionCode(String moduleName) {
        for (ScriptPackage p : listInstalled()) {
            // First name match in the cached list wins; an unresolvable module is absent and so
            // reports 0.
            if (moduleName.equals(p.name)) return p.versionCode;
        }
        return 0;
    }

    /** 合并模块名(内置 ∪ 外部), 逐个解析出可用的包. */
    public final List<ScriptPackage> scanInstalled() {
        // The set drops a name that exists in both places and keeps asset names first, then
        // external-only names in listing order.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // Lists the assets directly rather than using builtinModuleNames, so each scan relists; a
        // failed listing contributes no names.
        names.addAll(moduleNamesFromAssets().names);
        names.addAll(moduleNamesFromExternal());
        List<ScriptPackage> packages = new ArrayList<>();
        for (String name : names) {
            ScriptPackage pkg = resolveFor(name, /*withBytecode*/ false);
            // Modules whose external copy is rejected and that have no usable builtin manifest are
            // left out.
            if (pkg != null) packages.add(pkg);
        }
        return packages;
    }

    // ── 内置资产 assets/js ────────────────

    /**
     * 该模块在 assets 中是否有内置包.<br/>
     * 枚举成功 → 缓存(可为空集); 枚举异常 → 不缓存, 下次重试, 本次按"无内置"处理.
     */
    public final boolean hasBuiltin(String moduleName) {
        // Reading the volatile once into a local makes the null check and the contains call use
        // the same set.
        java.util.Set<String> names = builtinModuleNames;
        if (names == null) {
            AssetsListing listing = moduleNamesFromAssets();
            if (!listing.confirmed) {
                // 枚举异常(I/O/权限): 不缓存为权威空集, 下次重试; 本次按"无内置"处理
                listener.onLog(JsEngineListener.LEVEL_W, "AndroidScriptRepository",
                        "list assets/js failed; 本次按'无内置'处理但不缓存(下次重试): " + listing.failure);
                // Without caching, each lookup relists the assets until a listing succeeds.
                return false;
            }
            names = listing.names;
            // Cached only after a confirmed listing, so an empty but successful listing is cached
            // as an authoritative empty set.
            builtinModuleNames = names;
            if (names.isEmpty()) {
                listener.onLog(JsEngineListener.LEVEL_I, "AndroidScriptRepository", "no builtin packages in assets/js (business modules are online-only)");
            }
        }
        return names.contains(moduleName);
    }

    /**
     * 枚举 assets/js/*.json 的模块名.<br/>
     * 异常: confirmed=false + failure 原因, 调用方不可据此锁定权威空集.
     */
    public final AssetsListing moduleNamesFromAssets() {
        java.util.Set<String> names = new LinkedHashSet<>();
        try {
            String[] files = appContext.getAssets().list(ASSET_DIR);
            if (files == null) {
                // A null listing is treated as a successful empty result, not as a failure.
                return new AssetsListing(names, true, null);
            }
            for (String f : files) {
                if (f.endsWith(".json")) {
                    // Strips the suffix, e.g. "catalog.json" → "catalog"; files with other
                    // suffixes are skipped.
                    names.add(f.substring(0, f.length() - ".json".length()));
                }
            }
            return new AssetsListing(names, true, null);
        } catch (IOException e) {
            listener.onFallback("*", "list assets/js failed: " + e);
            return new AssetsListing(names, false, String.valueOf(e));
        }
    }

    // ── 外部目录 files/js ───────────────────

    public final java.util.Set<String> moduleNamesFromExternal() {
        java.util.Set<String> names = new LinkedHashSet<>();
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty set.
        File[] files = externalDir().listFiles();
        if (files != null) {
            for (File f : files) {
                // isFile skips directories whose names end in ".json".
                if (f.isFile() && f.getName().endsWith(".json")) {
                    names.add(f.getName().substring(0, f.getName().length() - ".json".length()));
                }
            }
        }
        return names;
    }

    public final ScriptPackage readBuiltinManifest(String moduleName) {
        // Avoids opening an asset for a module absent from the listing; after a failed listing
        // this returns null for every module.
        if (!hasBuiltin(moduleName)) return null;
        try {
            String json = readAsset(ASSET_DIR + "/" + moduleName + ".json");
            return ManifestParser.parse(moduleName, new JSONObject(json),
                    ScriptPackage.ORIGIN_BUILTIN, 0);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * 读并校验外部包: 需已配置公钥、签名通过、js/qjsc md5 与 manifest 一致; 否则返回 null.
     * 拒绝原因统一经 listener 上报.
     */
    public final ScriptPackage validateExternal(String moduleName) {
        File manifestFile = new File(externalDir(), moduleName + ".json");
        // A missing external manifest returns null without any listener report.
        if (!manifestFile.exists()) return null;
        try {
            String json = readText(manifestFile);
            JSONObject obj = new JSONObject(json);
            // The manifest is parsed before the key check, so a malformed one is reported as a bad
            // manifest even when no key is configured.
            ScriptPackage parsed = ManifestParser.parse(moduleName, obj,
                    ScriptPackage.ORIGIN_EXTERNAL, 0);
            // org.json isNull is true for both an absent key and an explicit null, so either case
            // leads to the bad-signature branch.
            String sign = obj.isNull("sign") ? null : obj.optString("sign");
            // 未配置公钥时一律拒绝外部包
            ScriptPackage result;
            if (publicKey == null) {
                listener.onFallback(moduleName, "external rejected: public key not configured");
                result = null;
            } else if (sign == null || !ScriptSigner.verify(publicKey, parsed, sign)) {
                listener.onFallback(moduleName, "external rejected: bad signature");
                result = null;
            } else if (parsed.md5Js != null
                    && !(new File(externalDir(), moduleName + ".js").exists()
                    && ScriptInstaller.computeMd5(new File(externalDir(), moduleName + ".js")).equals(parsed.md5Js))) {
                listener.onFallback(moduleName, "external rejected: js md5 mismatch");
                result = null;
            } else if (parsed.md5Qjsc != null
                    && !new File(externalDir(), moduleName + ".qjsc").exists()) {
                // qjsc 缺失: 签名与源码校验已通过, 返回不带字节码的纯源码包
                listener.onFallback(moduleName, "external qjsc missing, source-only package");
                // Rebuilt with md5Qjsc set to null, so loadBytecode for this package returns null.
                result = new ScriptPackage(moduleName, parsed.versionCode, parsed.md5Js,
                        null, ScriptPackage.ORIGIN_EXTERNAL);
            } else if (parsed.md5Qjsc != null) {
                String qjscMd5 = ScriptInstaller.computeMd5(new File(externalDir(), moduleName + ".qjsc"));
                // Compared with String.equals, so the computed and declared md5 strings must match
                // exactly, including letter case.
                result = qjscMd5.equals(parsed.md5Qjsc) ? parsed : null;
                if (result == null) {
                    listener.onFallback(moduleName, "external rejected: qjsc md5 mismatch");
                }
            } else {
                result = parsed;
            }
            return result;
        } catch (JSONException | IOException e) {
            listener.onFallback(moduleName, "external rejected: bad manifest: " + e);
            return null;
        }
    }

    public final File externalDir() {
        // A new File each call; this does not create the directory.
        return new File(appContext.getFilesDir(), EXTERNAL_DIR);
    }

    // ── Android 文件 / 资产读取基元 ────────────────────────

    public final String readAsset(String path) throws IOException {
        return new String(readAssetBytes(path), java.nio.charset.StandardCharsets.UTF_8);
    }

    public final byte[] readAssetBytes(String path) throws IOException {
        try (InputStream is = appContext.getAssets().open(path)) {
            return readAll(is);
        }
    }

    public static String readText(File f) throws IOException {
        return new String(readBytes(f), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(File f) throws IOException {
        try (InputStream is = new java.io.FileInputStream(f)) {
            return readAll(is);
        }
    }

    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads in 16 KiB chunks until end of stream and returns every byte read.
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /**
     * 把字节写到 {@code cacheDir/js} 下名为 {@code <moduleName>.<uuid>} 的新文件并返回该文件.
     */
    public static File writeTemp(Context appContext, String moduleName, byte[] bytes) throws IOException {
        File dir = new File(appContext.getCacheDir(), "js");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The random UUID suffix gives each call its own file, e.g. "catalog.<uuid>", so repeated
        // writes for one module never overwrite each other; nothing here deletes them.
        File dst = new File(dir, moduleName + "." + java.util.UUID.randomUUID());
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(dst);
             java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(bytes)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = bis.read(buf)) != -1) fos.write(buf, 0, n);
        }
        return dst;
    }
}
