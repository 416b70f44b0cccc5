/*
 * Immutable request value holding five strings: the device model, serial number and current
 * variant, the requested upgrade variant, and an authorisation token. The constructor sets each
 * field once.
 */
package com.obterel.http.json;

import org.jetbrains.annotations.NotNull;

public class UpgradeRequest {

    @NotNull
    public final String deviceModelName;

    @NotNull
    public final String deviceSerialNumber;

    @NotNull
    public final String deviceVariantName;

    @NotNull
    public final String upgradeVariantName;

    @NotNull
    public final String authorisationToken;

    public UpgradeRequest(@NotNull String deviceModelName, @NotNull String deviceSerialNumber,
                          @NotNull String deviceVariantName, @NotNull String upgradeVariantName,
                          @NotNull String authorisationToken) {
        // The constructor stores each argument as given and does no checks, so the @NotNull marks
        // only document what callers should pass.
        this.deviceModelName = deviceModelName;
        this.deviceSerialNumber = deviceSerialNumber;
        this.deviceVariantName = deviceVariantName;
        this.upgradeVariantName = upgradeVariantName;
        this.authorisationToken = authorisationToken;
    }

}
