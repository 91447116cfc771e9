package com.taptap.taprtc;

import java.io.File;

import rtcbackend.RtcBackendServer;

/**
 * Starts the RTC backend stand-in for a test class and points the client at it: the host setting
 * names this machine and the JVM trusts the stand-in's certificate.
 */
public class RtcBackend {
    public static final String APP_ID = "app";
    public static final String APP_KEY = "key";
    public static final String PROVIDER_ID = "1400000001";

    public static RtcBackendServer start() throws Exception {
        System.setProperty("taprtc.host", "localhost");
        RtcBackendServer server = new RtcBackendServer(APP_ID, APP_KEY, PROVIDER_ID);
        server.start();
        File store = File.createTempFile("rtc-trust", ".p12");
        store.deleteOnExit();
        server.writeTrustStore(store, "changeit".toCharArray());
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return server;
    }

    public static String host() {
        return System.getProperty("taprtc.host");
    }
}
