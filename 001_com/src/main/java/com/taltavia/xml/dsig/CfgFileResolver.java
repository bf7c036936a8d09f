package com.taltavia.xml.dsig;

import java.io.File;
import java.net.URI;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;

/**
 * Default attachment resolver: a file: URI or a path, taken relative to the directory set by the
 * system property "appmod.attach.dir" (the working directory if unset); null if no such file.
 */
public class CfgFileResolver implements InputFileResolver {

    public File resolve(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        File f;
        try {
            f = uri.startsWith("file:") ? new File(new URI(uri)) : new File(uri);
        } catch (Exception e) {
            return null;
        }
        if (!f.isAbsolute()) {
            f = new File(System.getProperty("appmod.attach.dir", "."), uri);
        }
        return f.isFile() ? f : null;
    }
}
