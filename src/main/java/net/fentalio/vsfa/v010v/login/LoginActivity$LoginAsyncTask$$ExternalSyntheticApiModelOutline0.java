/*
 * Declares an empty, final class with no members in the login package.
 */
package net.fentalio.vsfa.v010v.login;

public final class LoginActivity$LoginAsyncTask$$ExternalSyntheticApiModelOutline0 {
}
