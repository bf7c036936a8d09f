package cft.isd.sksj.xml.transform;

import cft.isd.sksj.base.SKSJMount;

import java.nio.file.Path;

/**
 * Where a verified XSL template is stored: a file in SKSJMount's XSL folder. A stylesheet named
 * by a bare file name is looked up in that folder.
 */
public class SksjXslStorage {
    private static final String TEMPLATE = "template.xsl";

    public static Path getPath() {
        return SKSJMount.getXslDir().resolve(TEMPLATE);
    }
}
