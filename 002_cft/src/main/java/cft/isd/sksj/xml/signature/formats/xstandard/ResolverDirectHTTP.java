package cft.isd.sksj.xml.signature.formats.xstandard;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the content of an http(s) reference URI directly from its server.
 */
public class ResolverDirectHTTP extends ResourceResolverSpi {
    private static final Logger logger = LoggerFactory.getLogger(ResolverDirectHTTP.class);

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        String uri = context.uriToResolve == null ? "" : context.uriToResolve.toLowerCase();
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        try {
            logger.debug("fetching reference [{}]", context.uriToResolve);
            URLConnection connection = new URL(context.uriToResolve).openConnection();
            byte[] content;
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory before the connection's stream is closed by
                // try-with-resources.
                content = in.readAllBytes();
            }
            XMLSignatureInput input = new XMLSignatureInput(content);
            input.setSourceURI(context.uriToResolve);
            // The type comes from the server's Content-Type header and is null when the connection
            // does not know it.
            input.setMIMEType(connection.getContentType());
            return input;
        } catch (IOException e) {
            // Any I/O failure, a malformed URL included since MalformedURLException is an
            // IOException, is rethrown as a resolver exception naming the URI and base URI.
            throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
        }
    }
}
