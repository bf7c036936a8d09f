/*
 * Signs and verifies XML documents through the appmod signing library, using GOST digest
 * algorithms that the static block registers once per class load. When signing, an already-signed
 * document gets one more signature, while an unsigned one is wrapped in a Document element with a
 * detached signature; both results are serialized as windows-1251 text. verify and verifyEx run
 * VerifyMS and store the signer certificates and attachment tokens in instance fields.
 * getCertificates, getAttachments and isAllCertsValid read those fields, so they are meant to be
 * called after a verification. getCertificates also folds each certificate's validity into the
 * allCertsValid flag.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.security.SignatureInfo;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.appmod.AFMSafetouchProperty;
import com.taltavia.appmod.X509Signer;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import ru.fentetec.web.xmlsig.attach.FileReference;

public class AppmodSignatureImpl implements XMLSignature {
    private static final Logger logger = LoggerFactory.getLogger(AppmodSignatureImpl.class);

    // Registers GOST digest algorithms and the signature method factory with the dsig library
    static {
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr3411",
                "GOST3411", SKS_PROVIDER.GPK_GOST.getName());
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256",
                "GOST3411-2012-256", SKS_PROVIDER.GPK_GOST.getName());
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512",
                "GOST3411-2012-512", SKS_PROVIDER.GPK_GOST.getName());
        // setFactory is a static call, so the factory belongs to the SignatureMethod class as a
        // whole and not to any one signature instance.
        SignatureMethod.setFactory(new SKSSignatureMethodFactory());

    }


    /**
     * Both arrays start empty and are replaced on each verify or verifyEx call. attachments can
     * become null when the library reports no attachment vector.
     */
    protected Certificate[] certificates = new Certificate[0];
    protected AttachmentToken[] attachments = new AttachmentToken[0];
    /**
     * Reset to true at the start of each verification and ANDed with certificate validity only
     * inside getCertificates.
     */
    private boolean allCertsValid;

    /**
     * Instances are created only through newInstance.
     */
    private AppmodSignatureImpl() {
    }

    static public XMLSignature newInstance() {
        return new AppmodSignatureImpl();
    }


    @Override
    public String sign(DataToken data, PrivateKey key,
                       X509Certificate certificate, boolean hasSafeTouch,
                       String lang, int meaning, String digestMethodURI) throws SKSJException {
        logger.debug("0 sign");
        String res = null;
        // The writer encodes with windows-1251 and the buffer is decoded with the same charset, so
        // the text round-trips unchanged.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             Writer w = new OutputStreamWriter(baos, "windows-1251");
        )
        {
            String stan = Utils.makeStanValue(lang);
            PrivateKey[] keys = new PrivateKey[]{key};
            Certificate[] certs = new Certificate[]{certificate};

            XMLSigner xmlSigner = new XMLSigner();
            Element elem = data.getRootElement();
            String xsl_uri = data.getXslURI();
            String methodSignatureURI = null;
            List additionalProps = null;
            // Without SafeTouch, additionalProps stays null and the signer receives no extra
            // properties.
            if (hasSafeTouch) {
                additionalProps = new ArrayList();
                additionalProps.add(new AFMSafetouchProperty(null));
            }
            // A document that already carries a signature gets another signature added to its root
            // element. Otherwise a new Document wrapper with the stan attribute is written around
            // a detached signature.
            if (data.isSigned()) {
                xmlSigner.addSignature(w, elem, key, certificate, additionalProps, digestMethodURI, methodSignatureURI);
                w.flush();
                res = replaceDoc(baos.toString("windows-1251"), data);
            } else {
                FileReference[] attaches = data.getAttaches();
                w.write("<Document stan=\"" + stan + "\">");
                // The int meaning is turned into a flag: any non-zero value means true.
                xmlSigner.signDetached(w, elem, keys, certs, attaches, (meaning != 0), xsl_uri, additionalProps, digestMethodURI, methodSignatureURI);
                SKSJAttachHandler.removeAttaches();
                w.write("</Document>");
                w.flush();
                res = baos.toString("windows-1251");
                res = replaceDoc(res, data);
            }
            logger.trace("SIGNED DOCUMENT = [{}]", res);

        } catch (EngineException.OperationCanceledException ex) {
            throw new SKSJException.OperationCancelledException();
        } catch (Throwable t) {
            logger.error("Error", t);
            throw new SKSJException.SignatureException(t);
        }
        logger.debug("1 sign");
        return res;
    }

    // For detached signatures, the raw document body is replaced with a placeholder
    private String replaceDoc(String res, DataToken data) {
        if (data.isDetached()) {
            if (logger.isInfoEnabled()) logger.info("detached signed document");
            StringBuilder sb = new StringBuilder(res);
            int pos = sb.indexOf(data.getRawDocument());
            return sb.replace(pos, pos + data.getRawDocument().length(), "<!-- ABSENT -->").toString();
        } else {
            return res;
        }
    }


    @Override
    public boolean verify(DataToken data, DseFileResolver dseAttachResolver) throws SKSJException {
        if (!data.isSigned()) throw new SKSJException.NoSignatureException();
        logger.debug("0 verify");

        boolean status = false;
        // Resetting the flag here means that a later getCertificates call starts from true for
        // this verification's certificates.
        allCertsValid = true;

        SKS.getCurrentProvider();

        try {
            VerifyMS v = new VerifyMS(dseAttachResolver);
            v.verify(data.getRootElement());
            status = v.isValid();

            // These are stored as generic Certificates and are only converted to X509Certificate
            // in getCertificates.
            certificates = v.getCertificates();

            Vector attaches = v.getExtInf().getAttaches();
            int size = attaches == null ? 0 : attaches.size();
            logger.debug("number of attachments {}", size);

            // If the library returns no vector, attachments becomes null rather than an empty
            // array, so getAttachments callers must handle null.
            attachments = attaches == null ? null : new AttachmentToken[size];
            for (int i = 0; i < size; i++) {
                // Each library FileReference is wrapped and then given the digest declared for the
                // same URI in the document's Manifest.
                attachments[i] = withDigest(new AttachmentToken((FileReference) attaches.elementAt(i)), data);
            }
        } catch (Exception e) {
            throw new SKSJException.VerifySignatureException(e);
        }

        logger.debug("1 verify " + status);

        return status;
    }

    @Override
    public SignatureInfo[] verifyEx(DataToken data, DseFileResolver dseAttachResolver)
            throws SKSJException {
        // Unlike verify, this throws when the signature is invalid. It does so only after
        // certificates and attachments have already been updated.
        if (!data.isSigned()) throw new SKSJException.NoSignatureException();

        logger.debug("0 verifyEx");

        allCertsValid = true;
        SignatureInfo[] res = new SignatureInfo[0];
        boolean status;

        try {
            VerifyMS v = new VerifyMS(dseAttachResolver);
            v.verify(data.getRootElement());
            status = v.isValid();

            certificates = v.getCertificates();
            int sigNum = v.getSigners().size();
            res = new SignatureInfo[sigNum];
            for (int i = 0; i < sigNum; i++) {
                // Every signer receives the same overall status, not a status of its own.
                res[i] = getSignatureInfo(v.getSigners().get(i), status);
            }

            Vector attaches = v.getExtInf().getAttaches();
            int size = attaches == null ? 0 : attaches.size();
            logger.debug("number of attachments {}", size);

            attachments = attaches == null ? null : new AttachmentToken[size];
            for (int i = 0; i < size; i++) {
                attachments[i] = withDigest(new AttachmentToken((FileReference) attaches.elementAt(i)), data);
            }
        } catch (Exception e) {
            throw new SKSJException.VerifySignatureException(e);
        }
        if (!status) throw new SKSJException.VerifySignatureException("signature status is false");
        logger.debug("1 verifyEx true");

        return res;

    }

    // The Manifest's declared digest of an attachment, read into the document's tokens by DataToken.create
    private static AttachmentToken withDigest(AttachmentToken token, DataToken data) {
        // Tokens are matched by remote URI. If several declared tokens share a URI, the last one
        // wins; with no match, the token keeps no declared digest.
        for (AttachmentToken declared : data.getAttaches()) {
            if (declared.getRemoteUri().equals(token.getRemoteUri())) {
                token.setDigestAlgorithm(declared.getDigestAlgorithm());
                token.setDigestValue(declared.getDigestValue());
            }
        }
        return token;
    }

    /**
     * Public and static so that other signature formats can build SignatureInfo from an X509Signer
     * in the same way.
     */
    public static SignatureInfo getSignatureInfo(X509Signer signer, boolean status) {
        SignatureInfo signatureInfo = new SignatureInfo(signer.getCertificate());
        signatureInfo.setValid(status);
        signatureInfo.setSignatureDate(signer.getSignatureDate());
        signatureInfo.setMeaning(signer.getMeaning());
        signatureInfo.setSignatureAlgorithm(getAlgorithmName(signer.getSignatureAlgorithm()));
        return signatureInfo;
    }

    /**
     * Returns the URI fragment after the last '#'. For example, "…xmldsig-more#gostr34112012-256"
     * gives "gostr34112012-256". A URI without '#' gives lastIndexOf -1, so the substring starts
     * at 0 and the whole URI is returned.
     */
    public static String getAlgorithmName(String uri) {
        if (uri == null) return null;
        if (uri.length() == 0) return null;
        return uri.substring(uri.lastIndexOf("#") + 1);
    }

    @Override
    public X509Certificate[] getCertificates() {
        if (certificates == null) return null;
        // Each certificate is re-parsed from its encoding through the standard X.509 factory to
        // obtain an X509Certificate. Each successful parse ANDs its validity into allCertsValid,
        // so the flag reflects validity only once this method has run.
        X509Certificate[] crts = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(certificates[i].getEncoded())) {
                crts[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
                allCertsValid = allCertsValid && Utils.checkCertificateValidity(crts[i]);
            } catch (Exception e) {
                // A certificate that fails to parse leaves a null slot and does not change
                // allCertsValid.
                crts[i] = null;
            }
        }
        return crts;
    }

    @Override
    public AttachmentToken[] getAttachments() {
        return attachments;
    }

    @Override
    public boolean isAllCertsValid() {
        return allCertsValid;
    }


}
