package net.fentalio.js.core;

import java.util.Collections;
import java.util.List;

/**
 * 已装脚本 manifest 快照缓存 · 由 {@link ScriptSourceProvider} 驱动。
 *
 * <p>缓存失效机制：读 {@link ScriptSourceProvider#installedVersion()} 作版本戳 ·
 * 与上次快照的版本戳不同 → 重读。</p>
 *
 * <p>线程：{@code get} 加锁。</p>
 */
public final class InstalledManifestCache {

    public final ScriptSourceProvider provider;
    public volatile List<ScriptPackage> snapshot;
    // 初值用 Long.MIN_VALUE 保证首次必读。
    public volatile long snapshotVersion = Long.MIN_VALUE;

    public InstalledManifestCache(ScriptSourceProvider provider) {
        this.provider = provider;
    }

    /** 读缓存 · 版本不一致时主动重读 provider · 首次 / 失效后触发单次 listInstalled。 */
    public synchronized List<ScriptPackage> get() {
        // Version is read before listing. If it changes in between, the snapshot keeps the older
        // stamp and the next get reloads.
        long ver = provider.installedVersion();
        List<ScriptPackage> cached = snapshot;
        if (cached == null || snapshotVersion != ver) {
            // listInstalled must not return null, because Collections.unmodifiableList throws on
            // null.
            snapshot = Collections.unmodifiableList(provider.listInstalled());
            snapshotVersion = ver;
        }
        return snapshot;
    }

    /** 快照视图（不触发重读）。 */
    public List<ScriptPackage> peek() { return snapshot; }
}
