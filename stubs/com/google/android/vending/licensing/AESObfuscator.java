/*
 * Stand-in for Google's licensing library (served by no registry): an Obfuscator that encrypts with AES
 * under a key made from the salt, the package name and the device id. A value only decodes under the key
 * it was stored under.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values with AES-CBC under a key and IV derived by PBKDF2 from the salt, application id
 * and device id, tagging each value with its preference key.
 */
public class AESObfuscator implements Obfuscator {
    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] material = factory.generateSecret(
                    new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 384)).getEncoded();
            mKey = new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES");
            mIv = new IvParameterSpec(Arrays.copyOfRange(material, 32, 48));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String obfuscate(String original, String key) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE)
                    .doFinal((key + "|" + original).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures throw GeneralSecurityException here, unlike the library, which throws its own
     * ValidationException.
     */
    public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
        byte[] bytes;
        try {
            bytes = Base64.decode(obfuscated, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
        if (!plain.startsWith(key + "|")) {
            throw new GeneralSecurityException("Stored under another key");
        }
        return plain.substring(key.length() + 1);
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, mKey, mIv);
        return cipher;
    }
}
