package com.prilelia.playgroundsmap;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (stubs/) once per test JVM, before any test, from the system class
 * loader, so that every Robolectric sandbox talks to the same one and the trust store exists
 * before the first TLS connection.
 */
public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer").getMethod("start").invoke(null);
    }
}
