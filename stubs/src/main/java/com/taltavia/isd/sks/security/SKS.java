// Stand-in for the SKS crypto subsystem's entry point (com.taltavia.isd.sks.security.SKS): its current provider and the names of its settings.
package com.taltavia.isd.sks.security;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;

import java.security.Provider;
import java.security.Security;

public class SKS {

    /** Names of the system properties the subsystem reads. */
    public enum PARAM_NAMES {
        FUN_LOG_NAME("sks.fun.log.name"),
        FUN_LOG_LEVEL("sks.fun.log.level");

        private final String name;

        PARAM_NAMES(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static Provider getCurrentProvider() {
        return Security.getProvider(SKS_PROVIDER.GPK_GOST.getName());
    }
}
