/*
 * Derives the key from the given string and returns the ciphertext as one Base64 line. ECB with
 * PKCS5 padding means equal texts under the same key give equal output.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5) under the MD5 of the key, Base64 without wrapping.
 */
public final class FdnCrypto {

    private FdnCrypto() {
    }

    public static String encrypt(String key, String text) throws GeneralSecurityException {
        // MD5 always yields 16 bytes, so the cipher is AES-128 whatever the key string's length.
        byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, "AES"));
        // NO_WRAP leaves out the line breaks Base64 adds by default, so the result is a single
        // line.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
