/*
 * Stand-in for Google's licensing library (served by no registry): hides stored values.
 */
package com.google.android.vending.licensing;

import java.security.GeneralSecurityException;

public interface Obfuscator {
    String obfuscate(String original, String key);

    /**
     * Throws GeneralSecurityException here; the library's version throws ValidationException.
     */
    String unobfuscate(String obfuscated, String key) throws GeneralSecurityException;
}
