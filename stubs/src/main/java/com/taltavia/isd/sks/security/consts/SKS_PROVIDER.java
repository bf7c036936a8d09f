// Stand-in for the SKS crypto subsystem's provider names (com.taltavia.isd.sks.security.consts.SKS_PROVIDER): GPK_GOST names a JCA provider that hands GOST digests and signatures on to BouncyCastle.
package com.taltavia.isd.sks.security.consts;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public enum SKS_PROVIDER {
    GPK_GOST("GPK_GOST");

    private final String name;

    SKS_PROVIDER(String name) {
        this.name = name;
    }

    /** The JCA name of the provider; the provider is registered on first use. */
    public String getName() {
        return name;
    }

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider(GPK_GOST.name) == null) {
            Security.addProvider(new Gost(GPK_GOST.name, Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)));
        }
    }

    private static final class Gost extends Provider {
        Gost(String name, Provider bc) {
            super(name, "1.0", "GOST digests and signatures of BouncyCastle");
            String[][] services = {
                    {"MessageDigest", "GOST3411"}, {"MessageDigest", "GOST3411-2012-256"}, {"MessageDigest", "GOST3411-2012-512"},
                    {"Signature", "ECGOST3410"}, {"Signature", "ECGOST3410-2012-256"}, {"Signature", "ECGOST3410-2012-512"}};
            for (String[] s : services) {
                putService(new Service(this, s[0], s[1], bc.getService(s[0], s[1]).getClassName(), null, null));
            }
        }
    }
}
