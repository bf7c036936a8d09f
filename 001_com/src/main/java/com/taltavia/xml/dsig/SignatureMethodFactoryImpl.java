/*
 * Maps XML signature method URIs to JCA algorithm names, digest URIs and optional provider names,
 * and builds a SignatureMethodImpl for a requested URI. The constructor fills the registry through
 * addImplementation, and getInstance looks up a URI there and constructs the method from the
 * stored description. Before each construction, getInstance makes sure GOST 2012 signature aliases
 * exist in the JCA provider registered as "BC", whenever that provider is present. The provider
 * instance last seen is cached so that the aliases are added again only when a different provider
 * object appears.
 */
package com.taltavia.xml.dsig;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;

/**
 * SignatureMethod factory implementation
 */
public class SignatureMethodFactoryImpl implements
		SignatureMethodFactory {

	/**
	 * Registered signature methods keyed by signature URI
	 */
	protected final HashMap<String, SignatureMethodDesc> implementations = new HashMap<String, SignatureMethodDesc>(12);

	/**
	 * Registers a signature method bound to a given JCA provider.
	 *
	 * @param signatureUri signature method URI
	 * @param signatureAlgorithm JCA signature algorithm name
	 * @param digestUri digest method URI
	 * @param provider JCA provider name, may be null
	 */
	protected void addImplementation(String signatureUri, String signatureAlgorithm, String digestUri, String provider) {
		// Keyed by signature URI, so registering the same URI again replaces the earlier
		// description rather than adding a second one.
		implementations.put(signatureUri, new SignatureMethodDesc(signatureUri, signatureAlgorithm, digestUri, provider));
	}

	/**
	 * Registers a signature method without a specific JCA provider.
	 *
	 * @param signatureUri signature method URI
	 * @param digestUri digest method URI
	 */
	protected void addImplementation(String signatureUri, String signatureAlgorithm, String digestUri) {
		// Same as the four-argument form with a null provider, which leaves the provider choice to
		// SignatureMethodImpl.
		implementations.put(signatureUri, new SignatureMethodDesc(signatureUri, signatureAlgorithm, digestUri, null));
	}

	/**
	 * Creates the signature method registered for the given URI.
	 *
	 * @param uri URI
	 * @return signature method, or null if the URI is null
	 */
	@Override
	public SignatureMethod getInstance(String uri) {

		// A null URI yields null, while a non-null URI with no registry entry is an error and
		// throws an unchecked exception.
		if (uri == null)
			return null;

		SignatureMethodDesc md = implementations.get(uri);
		if (md == null) {
			throw new RuntimeException("Internal Error: No signature algorithm for uri " + uri);
		}

		// Runs before construction so the GOST 2012 algorithm names registered in the constructor
		// can already be resolved as aliases in the "BC" provider when SignatureMethodImpl looks
		// them up.
		initializeBCAliases();

		try {
			return new SignatureMethodImpl(md.signatureUri, md.signatureAlgorithm, md.digestUri, md.provider);
		} catch (NoSuchAlgorithmException nsae) {
			// Checked lookup failures are rethrown unchecked, so callers of getInstance declare no
			// checked exceptions.
			throw new RuntimeException("Internal Error: No '" + md.signatureAlgorithm + "' algorithm.");
		} catch (NoSuchProviderException e) {
			throw new RuntimeException("Internal Error: No '" + md.provider + "' provider.");
		}

	}

	/**
	 * Provider instance seen by the last alias check, compared by identity to detect a newly
	 * registered or removed "BC" provider.
	 */
	protected Provider bcProvider;

	private void initializeBCAliases() {
		Provider bc = Security.getProvider("BC");

		// Skips all work when the same provider object is still registered, so the puts below
		// normally run once. If the provider is removed, the cache becomes null and nothing is
		// added; a later registration of a new instance triggers the puts again.
		if (bc != bcProvider) {
			bcProvider = bc;

			// JCA "Alg.Alias.Signature.X" entries make a lookup of X in this provider resolve to
			// the named target. They are only added when the provider already offers the
			// ECGOST3410-2012-256 signature.
			if (bc != null && bc.containsKey("Signature.ECGOST3410-2012-256")) {
				bc.put("Alg.Alias.Signature.GOST3411_2012_256withGOST3410_2012_256", "ECGOST3410-2012-256");
				bc.put("Alg.Alias.Signature.GOST3411_2012_512withGOST3410_2012_512", "ECGOST3410-2012-512");

				// alternate algorithm name for gost2012-512
				bc.put("Alg.Alias.Signature.GOST3411-2012-512withGOST3410-2012-512", "ECGOST3410-2012-512");
			}
		}
	}

	/**
	 * Lombok generates accessors, equals, hashCode and toString, and the all-arguments constructor
	 * takes the fields in declaration order. Reordering these four String fields would silently
	 * swap constructor arguments in addImplementation.
	 */
	@lombok.Data
	@lombok.AllArgsConstructor
	public static class SignatureMethodDesc {

		String signatureUri;
		String signatureAlgorithm;
		String digestUri;
		String provider;

	}

	/**
	 * Fills the registry once per factory. Several URIs share a JCA algorithm; for example, both
	 * RSA-SHA1 URIs map to SHA1withRSA. The two DSA URIs use different JCA names.
	 */
	public SignatureMethodFactoryImpl() {

		addImplementation("http://www.w3.org/2000/01/xmldsig/dsa", "SHA1withDSA", "http://www.w3.org/2000/01/xmldsig/sha1");
		addImplementation("http://www.w3.org/2000/01/xmldsig/rsa-sha1", "SHA1withRSA", "http://www.w3.org/2000/01/xmldsig/sha1");
		addImplementation("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA", "http://www.w3.org/2001/04/xmlenc#sha256");
		addImplementation("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA", "http://www.w3.org/2001/04/xmlenc#sha512");

		addImplementation("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA", "http://www.w3.org/2000/01/xmldsig/sha1");

		addImplementation("http://www.w3.org/2000/09/xmldsig#dsa-sha1", "DSAwithSHA1", "http://www.w3.org/2000/01/xmldsig/sha1");

		addImplementation("http://www.w3.org/2000/01/xmldsig/sks", "MD5withSKS", "http://www.w3.org/2000/01/xmldsig/md5");

		addImplementation("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94", "GOST_R34.11-94withGOST_R34.10-94", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
		addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411", "GOST_R34.10-2001withGOST_R34.11", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");

		// The provider name comes from a system property read here at construction time. If the
		// property is unset, getProperty returns null and the entry behaves like one registered
		// without a provider.
		addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256", "GOST3411_2012_256withGOST3410_2012_256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256", System.getProperty("appmod.signature_cryptoprovider.gost2012-256"));
		addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512", "GOST3411_2012_512withGOST3410_2012_512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512", System.getProperty("appmod.signature_cryptoprovider.gost2012-512"));


		addImplementation("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withBicryptSG", "GOST_R34.11-94withBicryptSG", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
		addImplementation("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withMessage-PRO", "GOST_R34.11-94withMessage-PRO", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");

		addImplementation("http://www.w3.org/2000/01/xmldsig/BicryptSberSign", "BicryptSberSign", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
		addImplementation("http://www.w3.org/2000/01/xmldsig/Basis2000", "Basis2000", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");

	}
}
