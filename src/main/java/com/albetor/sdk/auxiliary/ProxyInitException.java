/*
 * Checked start failure carrying a numeric code. ProxyAgent uses -5 for an old Android release and
 * -4 for WAP.
 */
package com.albetor.sdk.auxiliary;

/**
 * A failed proxy start, with the code that the start result is mapped from.
 */
public class ProxyInitException extends Exception {

    private final int code;

    public ProxyInitException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
