// Small working replacement of the SKS utility cft.isd.security.sks.consts.OID_GOST: readable names of GOST algorithm OIDs.
package cft.isd.security.sks.consts;

import java.util.Map;

public class OID_GOST {

    private static final Map<String, String> NAMES = Map.of(
            "1.2.643.2.2.3", "GOST R 34.11-94 with GOST R 34.10-2001",
            "1.2.643.2.2.19", "GOST R 34.10-2001",
            "1.2.643.2.2.9", "GOST R 34.11-94",
            "1.2.643.7.1.1.1.1", "GOST R 34.10-2012 256",
            "1.2.643.7.1.1.1.2", "GOST R 34.10-2012 512",
            "1.2.643.7.1.1.3.2", "GOST R 34.11-2012 256 with GOST R 34.10-2012 256",
            "1.2.643.7.1.1.3.3", "GOST R 34.11-2012 512 with GOST R 34.10-2012 512");

    /** The name of a GOST OID; any other algorithm name comes back as given. */
    public static String getAlgorithm(String alg) {
        return alg == null ? null : NAMES.getOrDefault(alg, alg);
    }
}
