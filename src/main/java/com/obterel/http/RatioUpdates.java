/*
 * Reads one Properties source and bundles the software and firmware update tables parsed from it,
 * so both are built from the same loaded keys.
 */
package com.obterel.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatioUpdates {

    private static final Logger Log = LoggerFactory.getLogger( RatioUpdates.class );

    @NotNull
    public final RatioSwUpdates software;
    @NotNull
    public final RatioFwUpdates firmware;

    /**
     * The stream is loaded once here and the parsed Properties are passed to both parsers; a read
     * failure is logged and gives null.
     */
    @Nullable
    public static RatioUpdates createFromProperties( InputStream inputStream ) {
        Properties properties = new Properties();
        try {
            properties.load( inputStream );
            return createFromProperties( properties );
        } catch ( IOException x ) {
            Log.error( "Couldn't load update informations: {}", x.getMessage() );
            return null;
        }
    }

    /**
     * The result is never null itself, though the software table may be empty when no software
     * keys are present.
     */
    @NotNull
    public static RatioUpdates createFromProperties( Properties properties ) {
        return new RatioUpdates(
            RatioSwUpdates.createFromProperties( properties ),
            RatioFwUpdates.createFromProperties( properties )
        );
    }

    private RatioUpdates( @NotNull final RatioSwUpdates software, @NotNull final RatioFwUpdates firmware ) {
        this.software = software;
        this.firmware = firmware;
    }

}
