package cft.isd.sksj.xml.signature.formats.appmod;

import java.io.File;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.attach.InputFileResolver;

/**
 * Resolves a manifest URI to a local file: an attachment queued in SKSJAttachHandler under that
 * URI, or else an existing file of that path. Remote attachments are fetched later, by
 * AttachmentToken.resolve.
 */
public class DseFileResolver implements InputFileResolver {

    @Override
    public File resolve(String uri) {
        if (uri == null) {
            return null;
        }
        for (FileReference ref : SKSJAttachHandler.getAttaches()) {
            if (ref.getLocalFile() != null && (uri.equals(ref.getManifestUri()) || uri.equals(ref.getRemoteUri()))) {
                return ref.getLocalFile();
            }
        }
        File file = new File(uri);
        return file.isFile() ? file : null;
    }
}
