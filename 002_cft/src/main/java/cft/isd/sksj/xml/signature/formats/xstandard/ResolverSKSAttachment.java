/*
 * Lets the signature library read attachments queued in SKSJAttachHandler. A reference URI is
 * resolved when it equals the manifest URI of a queued attachment that has a local file, and the
 * result is that file's bytes. Both the check and the resolution search the queue anew, so the
 * attachments must stay queued until the digests have been computed.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

import ru.fentetec.web.xmlsig.attach.FileReference;

/**
 * Resolves the manifest URI of an attachment queued for the next signature to the content of its local file.
 */
public class ResolverSKSAttachment extends ResourceResolverSpi {

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        return find(context.uriToResolve) != null;
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        FileReference attach = find(context.uriToResolve);
        // The queue can change between engineCanResolveURI and this call, so the lookup is
        // repeated and a miss is reported as an error.
        if (attach == null) {
            throw new ResourceResolverException("generic.EmptyMessage", new Object[]{"no queued attachment"},
                    context.uriToResolve, context.baseUri);
        }
        try {
            XMLSignatureInput input = new XMLSignatureInput(Files.readAllBytes(attach.getLocalFile().toPath()));
            input.setSourceURI(context.uriToResolve);
            return input;
        } catch (IOException e) {
            throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
        }
    }

    private static FileReference find(String uri) {
        // A null URI or an empty queue is a miss without copying the queue.
        if (uri == null || SKSJAttachHandler.getNumberOfAttaches() == 0) {
            return null;
        }
        // getAttaches hands back a new array, so adds to the queue during this loop do not disturb
        // it.
        for (FileReference attach : SKSJAttachHandler.getAttaches()) {
            // With duplicate manifest URIs the first match wins; an attachment without a local
            // file is skipped and never resolved here.
            if (uri.equals(attach.getManifestUri()) && attach.getLocalFile() != null) {
                return attach;
            }
        }
        return null;
    }
}
