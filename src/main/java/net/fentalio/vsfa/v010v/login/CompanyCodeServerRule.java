/*
 * Chooses the server handling for a company code. A case-insensitive match on the mainland code
 * selects the default. Otherwise the TW flag keeps the current server, and anything else applies
 * the dealer server.
 */
package net.fentalio.vsfa.v010v.login;

public final class CompanyCodeServerRule {

    public static final String COMPANY_CODE_MAINLAND = "weiquan";

    public static final String DEALER_SERVER_HOST_IP = "dealer-server.example";

    public static final int DEALER_SERVER_HOST_PORT = 443;

    public enum Action {
        KEEP,
        APPLY_DEFAULT,
        APPLY_DEALER
    }

    public static boolean isTwServer(String companyCode, boolean isTwServerBeforeRequest) {
        // Exact, case-sensitive match, OR-ed with the flag the caller already had before the
        // request.
        return "WeiChuanTW".equals(companyCode) || isTwServerBeforeRequest;
    }

    public static Action resolveAction(String companyCode, boolean isTwServer) {
        if (COMPANY_CODE_MAINLAND.equalsIgnoreCase(companyCode)) {
            return Action.APPLY_DEFAULT;
        }
        return isTwServer ? Action.KEEP : Action.APPLY_DEALER;
    }
}
