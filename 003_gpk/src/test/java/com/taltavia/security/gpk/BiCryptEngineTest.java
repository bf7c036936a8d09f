/*
 * Drives the BiCryptEngine singleton through a refused connection and then a working one inside a
 * single test, because the instance cached by getInstance outlives each test. Logging goes to a
 * temporary file at level 1, so the number of log lines counts connection attempts, and both
 * properties are cleared in the finally block. After the failure, the cached instance is dropped
 * by reflection so that getInstance connects again with the configured host and port. Signatures
 * are then made and checked by alias.
 */
package com.taltavia.security.gpk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BiCryptEngine on the provider-ftc stand-in, which refuses port "0"; one method, as the engine is a singleton. */
class BiCryptEngineTest {

    @Test
    void refusedConnectionRetriesOnceThenSignAndVerifyByAlias(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("cryptobox.log");
        System.setProperty("com.taltavia.security.cryptobox.log", log.toString());
        System.setProperty("com.taltavia.security.cryptobox.loglevel", "1");
        byte[] data = "платёж".getBytes(UTF_8);
        byte[] alias = Config.getString(Config.CB_ALIAS).getBytes(UTF_8);
        try {
            // Port "0" must fail inside getInstance with error code 111. Port 7003 still yields an
            // instance, and its failure only shows at the first getSign.
            assertEquals(111, assertThrows(GPKClientException.class, () -> BiCryptEngine.getInstance("127.0.0.1", "0")).getErrCode());
            BiCryptEngine refused = BiCryptEngine.getInstance("127.0.0.1", "7003");
            assertThrows(GPKClientException.class, () -> refused.getSign(alias, data));
            // Two log lines mean the failed connect plus exactly one reconnect, and tryCount is
            // expected back at 0 once getSign has given up.
            assertEquals(2, Files.readAllLines(log).size(), "one reconnect after the failed connect");
            assertEquals(0, refused.tryCount);

            Field instance = BiCryptEngine.class.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            // Clearing the static ourInstance field makes the next getInstance build a new engine
            // instead of returning the refused one.
            instance.set(null, null);
            BiCryptEngine engine = BiCryptEngine.getInstance(Config.getString(Config.CB_HOST), Config.getString(Config.CB_PORT));
            byte[] signature = engine.getSign(alias, data);
            String keystore = Config.getString(Config.CB_KEYSTORE);
            assertTrue(engine.verifySign(data, signature, keystore, alias));
            assertFalse(engine.verifySign(data, signature, keystore, Config.getString(Config.CB_VERIFYALIAS).getBytes(UTF_8)));
            data[0] ^= 1;
            assertFalse(engine.verifySign(data, signature, keystore, alias));
            // Each of the seventy failing calls with an empty alias goes through a reconnect. The
            // last getSign succeeding shows the replaced sessions do not pile up.
            for (int i = 0; i < 70; i++) {
                assertThrows(GPKClientException.class, () -> engine.getSign(new byte[0], data));
            }
            assertNotNull(engine.getSign(alias, data), "each reconnect ends the session it replaces");
        } finally {
            System.clearProperty("com.taltavia.security.cryptobox.log");
            System.clearProperty("com.taltavia.security.cryptobox.loglevel");
        }
    }
}
