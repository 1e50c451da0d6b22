/*
 * Calls FdnCrypto.encrypt with the key first and the text second. Null input or a
 * GeneralSecurityException both give null, so callers need only one null check.
 */
package com.albetor.sdk.util;

import com.albetor.sdk.auxiliary.fdn.FdnCrypto;

import java.security.GeneralSecurityException;

/**
 * FdnCrypto's cipher with the arguments the other way round and no exception.
 */
public final class Encryptor {

    private Encryptor() {
    }

    /**
     * Returns null for a null text or key, or when encryption fails.
     */
    public static String encrypt(String plain, String key) {
        if (plain == null || key == null) {
            return null;
        }
        try {
            return FdnCrypto.encrypt(key, plain);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
