/*
 * Checks that GPKAlgorithm.parse accepts the GOST OIDs and the algorithm names in lower or upper
 * case, with or without dashes or underscores. It returns null for RSA and for null, and maps the
 * bare "GOST-R" to GOST2012_512.
 */
package com.taltavia.security.gpk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GPKAlgorithmTest {

    @Test
    void parsesOidsAndNames() {
        assertEquals(GPKAlgorithm.GOST2001, GPKAlgorithm.parse("1.2.643.2.2.19"));
        assertEquals(GPKAlgorithm.GOST2012_256, GPKAlgorithm.parse("1.2.643.7.1.1.1.1"));
        assertEquals(GPKAlgorithm.GOST2012_512, GPKAlgorithm.parse("1.2.643.7.1.1.1.2"));
        assertEquals(GPKAlgorithm.GOST2012_256, GPKAlgorithm.parse("gost2012_256"));
        assertEquals(GPKAlgorithm.GOST2012_512, GPKAlgorithm.parse("GOST-2012-512"));
        assertEquals(GPKAlgorithm.GOST2001, GPKAlgorithm.parse("GOST2001"));
    }

    @Test
    void aliasFallbackAndNonGost() {
        // The property key is upper case while parse is given "mykey", so the alias lookup
        // upper-cases the name. Changing the property changes the result, so it is read on each
        // call.
        System.setProperty("gpk.alg.alias.MYKEY", "GOST2001");
        try {
            assertEquals(GPKAlgorithm.GOST2001, GPKAlgorithm.parse("mykey"));
            System.setProperty("gpk.alg.alias.MYKEY", "GOST2012_256");
            assertEquals(GPKAlgorithm.GOST2012_256, GPKAlgorithm.parse("mykey"), "an alias named as the warning says");
        } finally {
            System.clearProperty("gpk.alg.alias.MYKEY");
        }
        assertEquals(GPKAlgorithm.GOST2012_512, GPKAlgorithm.parse("GOST-R"));
        assertNull(GPKAlgorithm.parse("RSA"));
        assertNull(GPKAlgorithm.parse(null));
    }
}
