/*
 * Fetches a module's manifest from a remote base URL and, when its versionCode calls for an
 * update, downloads the .js and optional .qjsc, checks each against the manifest md5 and, with a
 * public key set, the signature, then hands the temp files to ScriptInstaller for the install
 * under files/js. Both public sync methods go through doSync, which returns a ScriptSyncResult
 * code and reports each rejection through the listener's onFallback. Retryable failures stamp a
 * per-module time in a static map shared by all instances, and non-forced syncs within BACKOFF_MS
 * of that stamp return early. Temp files written during a sync are deleted on every exit path.
 */
package net.fentalio.js;

import android.content.Context;

import java.io.File;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.js.core.JsEngineException;
import net.fentalio.js.core.JsEngineListener;
import net.fentalio.js.core.ManifestParser;
import net.fentalio.js.core.ScriptFailureClassifier;
import net.fentalio.js.core.ScriptInstaller;
import net.fentalio.js.core.ScriptPackage;
import net.fentalio.js.core.ScriptSigner;
import net.fentalio.js.core.ScriptSyncResult;

import org.json.JSONObject;

/**
 * 脚本增量更新客户端：从远端拉取 manifest(.json)、.js 与可选的 .qjsc，
 * 校验 md5（配置了公钥时还校验签名）后原子安装到 {@code <files>/js/}。
 */
public final class ScriptUpdater {
    public final Context appContext;
    public final JsEngineListener listener;
    /**
     * Volatile so a key set on one thread is seen by a sync running on another; null turns the
     * signature step off.
     */
    public volatile PublicKey publicKey;

    /**
     * 网络类失败后的退避间隔（10 分钟）。
     * 常规调用 {@link #syncFromUrl(String, String, int)} 在退避窗口内直接跳过；
     * {@link #syncFromUrlForceRetry(String, String, int)} 不检查退避。
     */
    public static final long BACKOFF_MS = 10L * 60L * 1000L;

    /** 各模块最近一次可重试网络失败时的 wall-clock（毫秒）；成功拿到远端 manifest 后清掉。 */
    public static final Map<String, Long> sNetworkFailedAt = new ConcurrentHashMap<>();

    public ScriptUpdater(Context appContext, JsEngineListener listener) {
        // Keeps the application context rather than the one passed in, so a long-lived updater
        // does not hold a shorter-lived context.
        this.appContext = appContext.getApplicationContext();
        this.listener = listener;
    }

    /** 注入 Base64/X.509 公钥；传 null 表示不校验签名。 */
    public ScriptUpdater setPublicKey(String publicKeyBase64) throws JsEngineException {
        // If parsing throws, the assignment does not happen and the previous key stays in place.
        this.publicKey = publicKeyBase64 == null ? null : ScriptSigner.parsePublicKey(publicKeyBase64);
        return this;
    }

    /**
     * 常规同步：从远端拉取并安装最新脚本（阻塞调用，需在工作线程执行），受退避保护。
     *
     * @param module 模块名
     * @param baseUrl 远端基址
     * @param currentVersionCode 本地已安装的版本号
     * @return 0 已安装 / 1 已是最新 / 2 退避中跳过 / 3 失败
     */
    public int syncFromUrl(String module,
                           String baseUrl,
                           int currentVersionCode) {
        return doSync(module, baseUrl, currentVersionCode, false);
    }

    /**
     * 与 {@link #syncFromUrl(String, String, int)} 相同，但不检查退避窗口。
     *
     * @param module 模块名
     * @param baseUrl 远端基址
     * @param currentVersionCode 本地已安装的版本号
     * @return 0 已安装 / 1 已是最新 / 2 退避中跳过 / 3 失败
     */
    public int syncFromUrlForceRetry(String module,
                                     String baseUrl,
                                     int currentVersionCode) {
        return doSync(module, baseUrl, currentVersionCode, true);
    }

    /**
     * 两个同步入口的共同路径；{@code force=true} 时跳过退避检查。
     */
    public final int doSync(String module,
                            String baseUrl,
                            int currentVersionCode,
                            boolean force) {
        if (!force) {
            // [退避护栏] 上次因可重试的网络原因失败后，在退避窗口内直接跳过
            Long lastFail = sNetworkFailedAt.get(module);
            if (lastFail != null) {
                // Example: a failure stamped 4 minutes ago gives elapsed 240000 < 600000, so the
                // call returns BACKOFF with retryAfterMs 360000; after 10 minutes the stamp is
                // removed and the sync proceeds.
                long elapsed = System.currentTimeMillis() - lastFail;
                if (elapsed < BACKOFF_MS) {
                    listener.onLog(JsEngineListener.LEVEL_D, "ScriptUpdater.sync",
                            "module", module, "skip", "backoff", "retryAfterMs", BACKOFF_MS - elapsed);
                    return ScriptSyncResult.BACKOFF;
                }
                // 窗口过期，清除并继续尝试
                sNetworkFailedAt.remove(module);
            }
        }
        // 本次下载/校验/安装中产生的临时文件，finally 一律清理
        List<File> tempsToClean = new ArrayList<>();
        try {
            // The timestamp query parameter makes each manifest URL distinct, so HTTP caches
            // cannot hand back an older manifest.
            String versionUrl = baseUrl + "/" + module + ".json?_t=" + System.currentTimeMillis();
            byte[] manifestBytes = NetUtils.get(versionUrl);
            // 能拿到远端 manifest 即清除退避记录
            sNetworkFailedAt.remove(module);
            JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
            // A missing versionCode yields 0, which the next check rejects.
            int remoteVer = manifest.optInt("versionCode", 0);
            if (remoteVer <= 0) {
                listener.onFallback(module, "download rejected: manifest versionCode missing or non-positive");
                return ScriptSyncResult.FAILED;
            }
            // When the remote version is not newer, nothing is downloaded; an older remote is
            // reported as a fallback, not installed.
            if (ScriptSyncResult.isUpToDate(remoteVer, currentVersionCode)) {
                // 远端比本地旧时不降级，只上报留痕
                if (remoteVer < currentVersionCode) {
                    listener.onFallback(module, "remote version " + remoteVer + " < installed "
                            + currentVersionCode + ", keep local (no downgrade)");
                } else {
                    listener.onLog(JsEngineListener.LEVEL_D, "ScriptUpdater.sync",
                            "module", module, "skip", "version up to date", "versionCode", remoteVer);
                }
                return ScriptSyncResult.UP_TO_DATE;
            }

            boolean atomicInstall = false;
            File js = null;
            File qjsc = null;
            File manifestTmp = null;

            byte[] newJsContent = NetUtils.get(baseUrl + "/" + module + ".js");
            byte[] newQjscContent;
            try {
                // qjsc 可选，下载失败按本版无字节码处理
            	newQjscContent = NetUtils.get(baseUrl + "/" + module + ".qjsc");
            } catch (Throwable ignore) {
                // Any failure fetching the qjsc, including HTTP errors, is swallowed, so it
                // neither fails the sync nor arms the backoff.
                newQjscContent = null;
            }

            // Each temp joins tempsToClean right after it is written, so the finally block deletes
            // it even when a later check returns or throws.
            manifestTmp = AndroidScriptRepository.writeTemp(appContext, module + ".json.tmp", manifestBytes);
            tempsToClean.add(manifestTmp);
            js = AndroidScriptRepository.writeTemp(appContext, module + ".js.tmp", newJsContent);
            tempsToClean.add(js);
            String actualJsMd5 = ScriptInstaller.computeMd5(js);
            String expectedJsMd5 = ManifestParser.nullIfJsonNull(manifest, "md5Js");
            // manifest 未给出 md5Js 时一律拒绝
		    if (TextUtils.isEmptyOrOnlyWhiteSpace(expectedJsMd5) || !actualJsMd5.equals(expectedJsMd5)) {
		        listener.onFallback(module, "download rejected: js md5 mismatch(expected " + expectedJsMd5 + " got " + actualJsMd5 + ")");
		        return ScriptSyncResult.FAILED;
		    }
		    // qjsc 只有在 manifest 声明了 md5Qjsc 且确实下载到时才安装
		    String expectedQjscMd5 = ManifestParser.nullIfJsonNull(manifest, "md5Qjsc");
		    // A blank md5Qjsc counts as undeclared, so any downloaded qjsc is ignored and qjsc
		    // stays null for the install.
		    if (TextUtils.isEmptyOrOnlyWhiteSpace(expectedQjscMd5)) expectedQjscMd5 = null;
		    // 诊断日志：manifest 是否声明 qjsc、本次是否下载到、字节数
		    listener.onLog(JsEngineListener.LEVEL_D, "ScriptUpdater.sync",
		            "module", module, "qjscDeclared", expectedQjscMd5 != null ? expectedQjscMd5 : "none",
		            "qjscDownloaded", newQjscContent != null, "qjscBytes", newQjscContent != null ? newQjscContent.length : 0);
		    // The qjsc is written and checked only when it was both downloaded and declared;
		    // otherwise the install receives null for it.
		    if (newQjscContent != null && expectedQjscMd5 != null) {
		    	qjsc = AndroidScriptRepository.writeTemp(appContext, module + ".qjsc.tmp", newQjscContent);
		    	tempsToClean.add(qjsc);
		        String actualQjscMd5 = ScriptInstaller.computeMd5(qjsc);
		        if (!actualQjscMd5.equals(expectedQjscMd5)) {
		            listener.onFallback(module, "download rejected: qjsc md5 mismatch(expected " + expectedQjscMd5 + " got " + actualQjscMd5 + ")");
		            return ScriptSyncResult.FAILED;
		        }
		    }
         	// 签名校验：配置了公钥时必须通过
		    if (this.publicKey != null) {
		    	// The manifest is parsed into a ScriptPackage and verified against the hex string
		    	// in its sign field; a missing sign is rejected the same way as a bad one.
		    	ScriptPackage pkg = ManifestParser.parse(module, manifest, ScriptPackage.ORIGIN_EXTERNAL, 0);
             	String signatureHex = ManifestParser.nullIfJsonNull(manifest, "sign");
             	if (signatureHex == null || !ScriptSigner.verify(this.publicKey, pkg, signatureHex)) {
                listener.onFallback(module, "download rejected: bad signature");
                return ScriptSyncResult.FAILED;
             	}
        	}
		    File installDir = new File(this.appContext.getFilesDir(), "js");
		    // The md5 and signature checks all precede this call, so nothing reaches installDir
		    // unless every check passed.
		    atomicInstall = ScriptInstaller.install(installDir, module, js, qjsc, manifestTmp);
            if (!atomicInstall) {
                listener.onFallback(module, "install failed(atomic replace rejected)");
                return ScriptSyncResult.FAILED;
            }
            listener.onLog(JsEngineListener.LEVEL_I, "ScriptUpdater.sync",
                    "module", module, "baseUrl", baseUrl, "versionCode", remoteVer);
            // 本版无字节码时，磁盘上不应残留上一版的 qjsc
            File staleQjsc = new File(installDir, module + ".qjsc");
            // Only reported: when this version brought no qjsc, a file left under that name in
            // installDir is flagged with its size.
            if (qjsc == null && staleQjsc.exists()) {
                listener.onFallback(module,
                        "stale qjsc not removed after install(本版无字节码但磁盘残留上一版, 大小 "
                                + staleQjsc.length()
                                + " 字节), 请检查文件权限/外部存储是否只读");
            }
            return ScriptSyncResult.UPDATED;
        } catch (Throwable e) {
            // 只有可重试的网络类失败才置退避戳
            if (isRetryableFailure(e)) {
                // Only failures the classifier deems retryable arm the backoff; others, such as a
                // manifest that fails to parse as JSON, leave no stamp, so the next regular sync
                // tries again at once.
                sNetworkFailedAt.put(module, System.currentTimeMillis());
                listener.onLog(JsEngineListener.LEVEL_W, "ScriptUpdater.sync",
                        "module", module, "backoffArmed", "retryAfterMs", BACKOFF_MS);
            }
            // Every thrown failure ends here and is reported with the exception text, whether or
            // not it armed the backoff.
            listener.onFallback(module, "download failed: " + e);
            return ScriptSyncResult.FAILED;
        } finally {
            // 临时 .tmp 不管成功失败都清掉
            for (File f : tempsToClean) {
                // The exists check skips temps that are no longer present; the delete result is
                // ignored, so an undeletable temp does not change the returned code.
                if (f != null && f.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
    }

    /**
     * 识别可重试失败：网络类失败，或可重试的 HTTP 状态码。
     */
    public static boolean isRetryableFailure(Throwable e) {
        // Network failures are checked first; a NetException is then retryable only when its HTTP
        // status is.
        if (ScriptFailureClassifier.isRetryableNetworkFailure(e)) return true;
        if (e instanceof NetUtils.NetException && ScriptFailureClassifier.isRetryableHttpStatus(((NetUtils.NetException) e).getStatusCode())) return true;
        return false;
    }

}
