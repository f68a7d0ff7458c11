/*
 * Checks a package's metadata against a Base64 RSA signature. parsePublicKey turns a Base64 X.509
 * key into the PublicKey that verify needs, and verify checks a SHA256withRSA signature over the
 * UTF-8 bytes of canonical.
 */
package net.fentalio.js.core;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies RSA signatures over a canonical encoding of {@link ScriptPackage} metadata.
 *
 * <p>Canonical data covers (name, versionCode, md5Js, md5Qjsc). Subscriptions/permissions are not
 * signed.</p>
 */
public final class ScriptSigner {

    /** Canonical bytes covered by signature: {@code name|versionCode|md5Js|md5Qjsc} (UTF-8). */
    public static String canonical(ScriptPackage pkg) {
        // A null MD5 is written as empty, so name "app", versionCode 3, md5Js "ab" and md5Qjsc
        // null give "app|3|ab|", the same as an empty md5Qjsc.
        return pkg.name + "|" + pkg.versionCode + "|" + nullToEmpty(pkg.md5Js) + "|" + nullToEmpty(pkg.md5Qjsc);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean shouldInstallDefaultPublicKey(String override) {
        // The default key applies only when the override is null or only whitespace.
        return isBlankPublicKey(override);
    }

    public static boolean isBlankPublicKey(String override) {
        return override == null || override.trim().isEmpty();
    }

    public static PublicKey parsePublicKey(String base64) throws JsEngineException {
        try {
            // Whitespace is removed first so wrapped key text decodes; any decode or key-spec
            // failure becomes CODE_SIGN_REJECTED.
            byte[] encoded = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Throwable t) {
            throw new JsEngineException(JsEngineException.CODE_SIGN_REJECTED, "bad public key: " + t, t);
        }
    }

    public static boolean verify(PublicKey key, ScriptPackage pkg, String sigBase64) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(canonical(pkg).getBytes("UTF-8"));
            return sig.verify(Base64.getDecoder().decode(sigBase64.replaceAll("\\s", "")));
        } catch (Throwable t) {
            // Any error, such as a null or badly encoded signature, returns false instead of
            // throwing.
            return false;
        }
    }
}
