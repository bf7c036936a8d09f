package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJMount;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the attachment of a signed XSL template to the XSL text the caller gave, kept in a
 * file of the temporary folder.
 */
public class InputXslResolver extends DseFileResolver {
    private static final Logger logger = LoggerFactory.getLogger(InputXslResolver.class);

    private final String xsl;
    private File file;

    public InputXslResolver(String xsl) {
        this.xsl = xsl;
    }

    @Override
    public synchronized File resolve(String uri) {
        if (file == null && xsl != null) {
            try {
                Path tmp = Files.createTempFile(SKSJMount.getTmpDir(), "template", ".xsl");
                Files.write(tmp, xsl.getBytes(StandardCharsets.UTF_8));
                tmp.toFile().deleteOnExit();
                file = tmp.toFile();
            } catch (IOException e) {
                logger.error("can't keep the XSL for [{}]: {}", uri, e.getMessage());
            }
        }
        return file;
    }
}
