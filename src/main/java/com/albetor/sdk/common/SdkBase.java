package com.albetor.sdk.common;

/**
 * Base of the SDK's constant holders.
 */
public class SdkBase {
}
