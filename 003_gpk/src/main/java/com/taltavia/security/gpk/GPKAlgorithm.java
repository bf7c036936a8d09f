package com.taltavia.security.gpk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum GPKAlgorithm {

    GOST2001(0),
    GOST2012_256(1),
    GOST2012_512(2);

    private static final Logger log = LoggerFactory.getLogger(GPKAlgorithm.class);

    /**
     * Value passed to the native createHash and getKeyHandle.
     */
    private final int code;

    GPKAlgorithm(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @param s one of:
     *          1.2.643.2.2.19 (GOST2001), 1.2.643.7.1.1.1.1 (GOST2012_256), 1.2.643.7.1.1.1.2 (GOST2012_512)
     *          GOST2001, GOST2012_256, GOST2012_512
     *          GOST-2001, GOST-2012-256, GOST-2012-512
     * @return algorithm enum.
     */
    public static GPKAlgorithm parse(String s) {
        GPKAlgorithm gpkAlgorithm = toGpkAlgorithm(s);
        log.trace("Map key algorithm {} to GPK {}", s, gpkAlgorithm);
        return gpkAlgorithm;
    }

    /**
     * @param s algorithm name
     * @return known algorithm enum, or null if not a GOST algorithm
     */
    private static GPKAlgorithm toGpkAlgorithm(String s) {

        if (s == null) {
            return null;
        }

        // Example: "gost2012_256" becomes "GOST2012-256". A gpk.alg.alias.<key> property, if set,
        // replaces the name and is normalized the same way.
        String key = s.toUpperCase().replace("_", "-");

        String name = System.getProperty("gpk.alg.alias." + key, key).toUpperCase().replace("_", "-");
        // Names that are neither a GOST name nor a 1.2.643. OID give null.
        if (!name.startsWith("1.2.643.") && !name.contains("GOST")) {
            return null; // zero heuristic
        }

        // The exact OID tests use the raw input; the substring tests use the normalized or
        // overridden name.
        if ("1.2.643.7.1.1.1.2".equals(s) || name.contains("12-512")) {
            return GOST2012_512;
        } else if ("1.2.643.7.1.1.1.1".equals(s) || name.contains("12-256")) {
            return GOST2012_256;
        } else if ("1.2.643.2.2.19".equals(s) || name.contains("2001")) {
            return GOST2001;
        }
        log.warn("Algorithm of key " + key + " has no matches to GPK!\n"
                + "  Define java property -Dgpk.alg.alias." + key + "=<one of GOST2001,GOST2012_256,GOST2012_512> for clarity.");
        // A GOST-like name that matches nothing falls back to GOST2012_512 with a warning.
        return GOST2012_512;
    }
}
