/*
 * Lists the upgrade server's status codes and maps a numeric code back to its constant, either
 * leniently or strictly.
 */
package com.obterel.http;

import java.util.Arrays;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum UpgradeStatusCode {

    Authorised( 0 ),
    DeniedInvalidModel( 1 ),
    DeniedInvalidSerial( 2 ),
    DeniedInvalidDeviceVariant( 3 ),
    DeniedInvalidUpgradeVariant( 4 ),
    DeniedInvalidToken( 5 ),
    DeniedDbQueryFailed( 6 ),
    DeniedRetry( 7 ),
    DeniedMalformedJson( 8 );

    public final int code;

    UpgradeStatusCode( int code ) {
        this.code = code;
    }

    /**
     * Filled once in the static block, which runs after all the constants exist; the codes are
     * distinct, so each has one entry.
     */
    private static final HashMap< Integer, UpgradeStatusCode > map;

    static {
        map = new HashMap<>();
        Arrays.stream( UpgradeStatusCode.values() ).forEach( e -> map.put( e.code, e ) );
    }

    /**
     * Returns null for any code outside 0 to 8, for example 9.
     */
    @Nullable
    public static UpgradeStatusCode parse( int code ) {
        return map.get( code );
    }

    /**
     * Used by UpgradeResult, where an unknown server code stops the result from being built.
     */
    @NotNull
    public static UpgradeStatusCode parseOrFail( int code ) {
        final UpgradeStatusCode result = map.get( code );
        if ( result != null ) {
            return result;
        } else {
            throw new IllegalArgumentException( "Invalid ugprade status code = " + code );
        }
    }

}
