/*
 * Stand-in for Google's licensing library (served by no registry): what the licence check answers.
 */
package com.google.android.vending.licensing;

/**
 * The library's callback also has applicationError(int), which this stub lacks.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);
}
