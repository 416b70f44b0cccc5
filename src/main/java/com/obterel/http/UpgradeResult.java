/*
 * Holds the outcome of one upgrade attempt: either a local failure message, or a server response
 * joined with the request that produced it. The factory methods choose the constructor. hasFailed
 * tells which getters are usable, since the others throw IllegalStateException when their field
 * was never set.
 */
package com.obterel.http;

import com.obterel.http.json.UpgradeRequest;
import com.obterel.http.json.UpgradeResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpgradeResult {

    @Nullable
    private final String message;

    @Nullable
    private final UpgradeStatusCode code;

    @Nullable
    private final String deviceModelName;

    @Nullable
    private final String deviceSerialNumber;

    @Nullable
    private final String deviceVariantName;

    @Nullable
    private final String upgradeVariantName;

    @Nullable
    private final String authorisationToken;

    @Nullable
    private final String pinIndex;

    @Nullable
    private final String pin;

    /**
     * Only the message is set, so hasFailed is true and getResponseCode, getPinIndex and getPin
     * all throw.
     */
    @NotNull
    public static UpgradeResult newFromFailure( @NotNull String message ) {
        return new UpgradeResult( message );
    }

    @NotNull
    public static UpgradeResult newFromResponse( @NotNull UpgradeRequest request, @NotNull UpgradeResponse response ) {
        return new UpgradeResult( request, response );
    }

    private UpgradeResult( @NotNull String message ) {
        this.message = message;
        this.code = null;
        this.deviceModelName = null;
        this.deviceSerialNumber = null;
        this.deviceVariantName = null;
        this.upgradeVariantName = null;
        this.authorisationToken = null;
        this.pinIndex = null;
        this.pin = null;
    }

    private UpgradeResult( @NotNull UpgradeRequest request, @NotNull UpgradeResponse response ) {
        // The code is parsed first, so an unknown code throws IllegalArgumentException before the
        // message check runs.
        this.code = UpgradeStatusCode.parseOrFail( response.code );
        if ( response.message == null ) {
            throw new IllegalArgumentException( "Upgrade message is missing" );
        } else {
            this.message = response.message;
        }
        this.deviceModelName = request.deviceModelName;
        this.deviceSerialNumber = request.deviceSerialNumber;
        this.deviceVariantName = request.deviceVariantName;
        this.upgradeVariantName = request.upgradeVariantName;
        this.authorisationToken = request.authorisationToken;
        // PIN fields are copied as sent and may be null even for a server response; they are
        // parsed only by their getters.
        this.pinIndex = response.pinIndex;
        this.pin = response.pin;
    }

    /**
     * True for local failures and for any code other than Authorised; in both cases
     * getFailureMessage returns a message.
     */
    public boolean hasFailed() {
        return ( this.code == null ) || ( this.code != UpgradeStatusCode.Authorised );
    }

    @NotNull
    public String getFailureMessage() {
        if ( message == null ) {
            throw new IllegalStateException( "Missing failure message" );
        } else {
            return message;
        }
    }

    @NotNull
    public UpgradeStatusCode getResponseCode() {
        if ( code == null ) {
            throw new IllegalStateException( "Missing status code from a server response" );
        } else {
            return code;
        }
    }

    /**
     * Decimal parse, so "0042" gives 42, and non-digit text throws NumberFormatException.
     */
    public int getPinIndex() {
        if ( pinIndex == null ) {
            throw new IllegalStateException( "PIN index undefined when response failed" );
        } else {
            return Integer.parseInt( pinIndex, 10 );
        }
    }

    /**
     * Parsed as a long; a PIN too large for a long also throws NumberFormatException.
     */
    public long getPin() {
        if ( pin == null ) {
            throw new IllegalStateException( "PIN undefined when response failed" );
        } else {
            return Long.parseLong( pin, 10 );
        }
    }

}
