/*
 * Receives a licence check's outcome: allow when access is granted, otherwise dontAllow with one
 * of the enum's reasons and, where it applies, a helper.
 */
package net.peltarel.android.licensing;

/**
 * Handed in by the library's caller to LicenseChecker.checkAccess; told whether the app may run.
 */
public interface LicenseCheckerCallback {

    enum DontAllowReason {
        MISSING_MARKET_CLIENT, NO_LICENSE, MUST_UPDATE_SMART_CLIENT
    }

    void allow();

    /**
     * @param helper asks a store client for a license; null when the client must be updated first.
     */
    void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper);
}
