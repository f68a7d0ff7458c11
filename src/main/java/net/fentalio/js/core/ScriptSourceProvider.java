package net.fentalio.js.core;

import java.util.Collections;
import java.util.List;

/**
 * Host-provided access to installed JS script sources and bytecode.
 */
public interface ScriptSourceProvider {
    /**
     * @return the source-file content for the package, or {@code null} if unavailable.
     */
    String loadSource(String name);

    /**
     * @return the prebuilt qjsc bytecode bytes for the package, or {@code null} if unavailable.
     */
    byte[] loadBytecode(String name);

    /** All installed packages. Default empty. */
    default List<ScriptPackage> listInstalled() {
        return Collections.emptyList();
    }

    /** Version of the installed-package set; default 0. */
    default long installedVersion() {
        return 0;
    }

    /** The installed manifest (ScriptPackage) for the package, or {@code null} if none.
     *  Default linear search over listInstalled() by name; implementations with an index
     *  should override. */
    default ScriptPackage manifestOf(String name) {
        for (ScriptPackage sp : listInstalled()) {
            if (sp != null && sp.name.equals(name)) return sp;
        }
        return null;
    }
}
