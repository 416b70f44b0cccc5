/*
 * Builds a per-OS table of software version and download URL from a Properties set, where
 * OS-specific keys fall back to the generic ones. The static factories fill a private map through
 * putInfo, and after that the instance is only read. getInfo looks up the OSType that OSType.get()
 * returns and falls back to the generic entry, while getInfoFor does a plain lookup.
 */
package com.obterel.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import net.dalvavex.lib.util.OSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatioSwUpdates {

    private static final Logger Log = LoggerFactory.getLogger( RatioSwUpdates.class );

    public static final class Info {
        @NotNull
        public final String version;
        @NotNull
        public final String url;
        private Info( @NotNull final String version, @NotNull final String url ) {
            this.version = version;
            this.url = url;
        }
    }

    /**
     * Keyed by OSType; OSType.Unknown holds the generic entry, which is stored only when both
     * generic keys are present.
     */
    private final HashMap< OSType, Info > records;

    /**
     * Properties.load leaves the stream open, so the caller must close it; a read failure is
     * logged and gives null rather than an empty table.
     */
    @Nullable
    public static RatioSwUpdates createFromProperties( final InputStream inputStream ) {
        final Properties properties = new Properties();
        try {
            properties.load( inputStream );
            return createFromProperties( properties );
        } catch ( IOException x ) {
            Log.error( "Couldn't load update informations: {}", x.getMessage() );
            return null;
        }
    }

    @NotNull
    public static RatioSwUpdates createFromProperties( final Properties properties ) {
        final RatioSwUpdates output = new RatioSwUpdates();
        final String defaultVersion = properties.getProperty( "software.version" );
        final String defaultUrl = properties.getProperty( "software.url" );
        if ( defaultVersion != null && defaultUrl != null ) {
            output.putInfo( OSType.Unknown, new Info( defaultVersion, defaultUrl ) );
        }
        // OS-specific entries fall back to the generic version and URL
        Arrays.stream( Suffix.values() ).forEach( suffix -> {
            // The generic value is passed as the default. With software.version=2.1,
            // software.url=U and software.version.win=2.2, Windows gets 2.2 with U while Mac and
            // Linux get 2.1 with U. An OS is skipped only when its version or its URL is missing
            // both ways.
            final String version = properties.getProperty( "software.version." + suffix.id, defaultVersion );
            final String url = properties.getProperty( "software.url." + suffix.id, defaultUrl );
            if ( version != null && url != null ) {
                output.putInfo( suffix.os, new Info( version, url ) );
            }
        } );
        // An empty table is still returned, so callers must check isEmpty or a null from getInfo.
        if ( output.isEmpty() ) {
            Log.warn( "No update information published for this application" );
        }
        return output;
    }

    private RatioSwUpdates() {
        this.records = new HashMap< OSType, Info >();
    }

    private void putInfo( @NotNull final OSType os, @NotNull final Info info ) {
        this.records.put( os, info );
    }

    public boolean isEmpty() {
        return this.records.isEmpty();
    }

    @Nullable
    public Info getInfo() {
        final Info result = records.get( OSType.get() );
        return ( result != null )
            ? result
            : records.get( OSType.Unknown );
    }

    /**
     * No fallback here: an OS without its own entry gives null even when a generic entry exists.
     */
    @Nullable
    public Info getInfoFor( @NotNull final OSType otherOS ) {
        return records.get( otherOS );
    }

    private enum Suffix {
        MAC( "mac", OSType.MacOS ),
        WIN( "win", OSType.Windows ),
        LINUX( "linux", OSType.Linux );
        @NotNull
        public final String id;
        @NotNull
        public final OSType os;
        Suffix( @NotNull final String id, @NotNull final OSType os ) {
            this.id = id;
            this.os = os;
        }
    }

}
