/*
 * Runs a local HTTP server serving one valid and one truncated version.json. The checker is
 * pointed at it by setting its base URL system property, and forTesting and checkForTesting are
 * called for each case. The previous property value is restored in finally so other code sees it
 * unchanged.
 */
package com.mivefen.flashreplay.update;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlashReplayUpdateCheckerTest {
    @Test
    void newerVersionIsReportedAndAMalformedAnswerFailsWithoutNotice(@TempDir Path cache) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/newer/version.json", "{\"latest\":\"1.2.0\"}");
        serve(server, "/malformed/version.json", "{\"latest\":");
        server.start();
        String before = System.getProperty(FlashReplayUpdateChecker.BASE_URL_PROPERTY);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            System.setProperty(FlashReplayUpdateChecker.BASE_URL_PROPERTY, base + "/newer/");
            // The running version is 1.1.0 for game 1.21.11, and each checker gets its own folder
            // under the cache directory.
            FlashReplayUpdateChecker newer = FlashReplayUpdateChecker.forTesting("1.1.0", "1.21.11", cache.resolve("a"), true);
            assertEquals(FlashReplayUpdateChecker.State.UPDATE_AVAILABLE, newer.checkForTesting());
            assertTrue(newer.updateAvailable());
            assertEquals("1.2.0", newer.latestVersion());
            // 1.2.0 is newer than the running 1.1.0, so the check reports an update of UPDATE
            // severity.
            assertEquals(FlashReplayUpdateChecker.Severity.UPDATE, newer.severity());

            System.setProperty(FlashReplayUpdateChecker.BASE_URL_PROPERTY, base + "/malformed");
            FlashReplayUpdateChecker malformed = FlashReplayUpdateChecker.forTesting("1.1.0", "1.21.11", cache.resolve("b"), true);
            // The body stops after the key, so parsing fails. The result is FAILED with no update,
            // and the latest version is an empty string.
            assertEquals(FlashReplayUpdateChecker.State.FAILED, malformed.checkForTesting());
            assertFalse(malformed.updateAvailable());
            assertEquals("", malformed.latestVersion());
        } finally {
            server.stop(0);
            // Clear the property if it was unset before, otherwise put the old value back.
            if (before == null) {
                System.clearProperty(FlashReplayUpdateChecker.BASE_URL_PROPERTY);
            } else {
                System.setProperty(FlashReplayUpdateChecker.BASE_URL_PROPERTY, before);
            }
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        // Each request gets status 200, a length matching the body's UTF-8 bytes, the body itself,
        // and a closed exchange.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
