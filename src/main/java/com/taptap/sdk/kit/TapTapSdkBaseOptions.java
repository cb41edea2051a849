/*
 * An immutable holder that TapTapSdkInner.init builds from the SDK's options and hands to each
 * module's init. Values are stored exactly as given, so preferredLanguage may be null.
 */
package com.taptap.sdk.kit;

/**
 * The options every module gets at init. regionType: 0 mainland, 1 overseas.
 */
public class TapTapSdkBaseOptions {
    private final String clientId;
    private final String clientToken;
    private final int regionType;
    private final String preferredLanguage;

    /**
     * There are no checks here: empty or null values pass through unchanged.
     */
    public TapTapSdkBaseOptions(String clientId, String clientToken, int regionType, String preferredLanguage) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.regionType = regionType;
        this.preferredLanguage = preferredLanguage;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientToken() {
        return clientToken;
    }

    public int getRegionType() {
        return regionType;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }
}
