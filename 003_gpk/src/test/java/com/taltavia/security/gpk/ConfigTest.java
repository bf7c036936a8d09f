/*
 * Checks Config against its classpath properties file and against a file named by the
 * provider-ftc.configuration system property, read in the cfgfile.encoding charset. The second
 * test also traces how signature aliases in that file reach a java.security.Provider. getOIDs
 * lists the OIDs aliased to a name, initProvider copies them into the provider as Alg.Alias
 * entries, and refreshOIDs maps each OID, and the name itself, back to the algorithm. The finally
 * block reloads the default file so later tests see the usual values.
 */
package com.taltavia.security.gpk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Provider;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void loadsFromClasspathAndReadsValues() {
        Config.load(Config.cfgFileName);
        assertEquals("127.0.0.1", Config.getString(Config.CP2_HOST));
        assertEquals(7001, Config.getInteger(Config.CP2_PORT));
        assertNull(Config.getString("no.such.key"));
        // A missing key gives null from getString and NumberFormatException from getInteger. The
        // two-argument getInteger instead returns its default, both for a missing key and for a
        // non-numeric value such as the host address.
        assertThrows(NumberFormatException.class, () -> Config.getInteger("no.such.key"));
        assertEquals(5, Config.getInteger("no.such.key", 5));
        assertEquals(5, Config.getInteger(Config.CP2_HOST, 5));
        assertThrows(RuntimeException.class, () -> Config.load("no-such-file.properties"));
    }

    @Test
    void fileNamedBySystemPropertyGivesSignatureOidsToProvider(@TempDir File dir) throws Exception {
        File cfg = new File(dir, "p.properties");
        Files.writeString(cfg.toPath(), "a.key=файл\nAlg.Alias.Signature.1.2.3=TestSig\nAlg.Alias.Signature.1.2.4=TestSig\n",
                java.nio.charset.StandardCharsets.UTF_8);
        System.setProperty("provider-ftc.configuration", cfg.getPath());
        System.setProperty("cfgfile.encoding", "UTF-8");
        try {
            Config.load(System.getProperty("provider-ftc.configuration"));
            assertEquals("файл", Config.getString("a.key"));
            Collection oids = Config.getOIDs("TestSig");
            assertTrue(oids.contains("1.2.3") && oids.contains("1.2.4"));

            Provider provider = new Provider("T", "1", "test") {};
            provider.put(Config.SIGNPROPPREFIX + "TestSig", "x.Impl");
            Config.initProvider("TestSig", provider);
            assertEquals("TestSig", provider.get(Config.ALGPROPPREFIX + "1.2.3"));
            Config.refreshOIDs(provider);
            assertEquals("TestSig", Config.getProviderByOID("1.2.4"));
            assertEquals("TestSig", Config.getProviderByOID("TestSig"));
        } finally {
            System.clearProperty("provider-ftc.configuration");
            System.clearProperty("cfgfile.encoding");
            Config.load(Config.cfgFileName);
        }
    }

    @Test
    void versionFromBuildInfo() {
        assertEquals("1.0.0", Config.getVersion(false));
        assertEquals("1.0.0, build: 0", Config.getVersion(true));
    }
}
