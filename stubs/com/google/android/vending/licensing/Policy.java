/*
 * Stand-in for Google's licensing library (served by no registry): what decides access from
 * the licence server's answers.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 256;
    int NOT_LICENSED = 561;
    int RETRY = 291;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
