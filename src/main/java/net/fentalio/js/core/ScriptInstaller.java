package net.fentalio.js.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Local file deployment / MD5 helpers for the script sync pipeline.
 *
 * <p>No Android or quickjs dependency: operates purely on {@link java.io.File}.</p>
 */
public final class ScriptInstaller {

    /**
     * Compute the lowercase-hex MD5 of a local file.
     * Streaming (16 KiB) to avoid loading large bundles into memory.
     */
    public static String computeMd5(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Throwable t) {
            throw new IOException("MD5 unavailable", t);
        }
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = fis.read(buf)) != -1) md.update(buf, 0, n);
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Install (atomically, best effort) the downloaded artifacts into the installed-script directory.
     * A null source or bytecode is skipped; a null bytecode removes any installed {@code .qjsc}.
     * Stops at the first failed step. Returns true only if every step succeeded.
     */
    public static boolean install(File installedDir, String pkgName, File newJs, File newQjsc, File newMeta)
            throws IOException {
        File finalJs = new File(installedDir, pkgName + ".js");
        File finalQjsc = new File(installedDir, pkgName + ".qjsc");
        File finalJson = new File(installedDir, pkgName + ".json");
        boolean ok = true;
        if (newJs != null) ok = atomicReplace(finalJs, newJs);
        if (ok && newQjsc != null) ok = atomicReplace(finalQjsc, newQjsc);
        if (ok && newQjsc == null && finalQjsc.exists()) finalQjsc.delete();
        if (ok) ok = atomicReplace(finalJson, newMeta);
        return ok;
    }

    public static boolean atomicReplace(File target, File source) {
        if (target.getParentFile() != null && !target.getParentFile().exists()) {
            if (!target.getParentFile().mkdirs() && !target.getParentFile().exists()) return false;
        }
        if (!source.exists()) return false;
        File backup = new File(target.getParentFile(), target.getName() + ".bak_install");
        if (target.exists()) {
            if (!target.renameTo(backup) && !backup.delete()) return false;
        }
        if (!source.renameTo(target)) {
            // restore the previous file if the move failed
            if (backup.exists()) backup.renameTo(target);
            return false;
        }
        return !backup.exists() || backup.delete();
    }
}
