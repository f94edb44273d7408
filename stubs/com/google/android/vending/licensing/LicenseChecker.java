/*
 * Stand-in for Google's licensing library (served by no registry). Google Play's licence server cannot be
 * had: its stand-in always refuses, so the policy is handed "not licensed" and the callback is called as
 * the policy then decides.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Policy mPolicy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        // The context and public key are ignored; the library uses both.
        mPolicy = policy;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        mPolicy.processServerResponse(Policy.NOT_LICENSED, null);
        if (mPolicy.allowAccess()) {
            callback.allow(Policy.NOT_LICENSED);
        } else {
            callback.dontAllow(Policy.NOT_LICENSED);
        }
    }
}
