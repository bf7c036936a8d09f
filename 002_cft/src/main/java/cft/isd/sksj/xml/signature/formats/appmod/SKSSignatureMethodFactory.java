/*
 * Registers three GOST xmldsig signature method URIs with the inherited factory when it is built.
 * Each gets an algorithm name, its digest method URI and the name of the SKS GPK_GOST provider, so
 * these methods are computed by that provider.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.xml.dsig.SignatureMethodFactoryImpl;

/**
 * The appmod library's signature methods, with the GOST ones computed by the SKS provider.
 */
public class SKSSignatureMethodFactory extends SignatureMethodFactoryImpl {

    public SKSSignatureMethodFactory() {
        // The provider name is read once and shared by all three registrations.
        String provider = SKS_PROVIDER.GPK_GOST.getName();
        addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
                "ECGOST3410", "http://www.w3.org/2001/04/xmldsig-more#gostr3411", provider);
        addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256",
                "ECGOST3410-2012-256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256", provider);
        addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512",
                "ECGOST3410-2012-512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512", provider);
    }
}
