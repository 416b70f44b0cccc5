package com.obterel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import stubs.WebStandIn;

/**
 * Runs the web services stand-in for the whole test run, where the forceUpdateUri, forceUpgradeUri and
 * forceDnsServer properties that the pom sets point.
 */
public class WebServices implements LauncherSessionListener {
    private WebStandIn server;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            server = WebStandIn.start(Path.of("stubs", "web"), URI.create(System.getProperty("forceUpdateUri")).getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        server.close();
    }
}
