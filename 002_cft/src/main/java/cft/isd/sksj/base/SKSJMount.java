package cft.isd.sksj.base;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Folders of the host. Each is a system property with a default under the user's home:
 * sksj.home (~/.sksj), sksj.tmp.dir (home/tmp), sksj.xsl.dir (home/xsl). A folder is created when
 * it is asked for.
 */
public class SKSJMount {
    /** Shown in the log lines in place of the process id when it can't be had. */
    public static final String sksjID = "sksj-" + ProcessHandle.current().pid();

    public static Path getHomeDir() {
        return dir("sksj.home", Paths.get(System.getProperty("user.home"), ".sksj"));
    }

    public static Path getTmpDir() {
        return dir("sksj.tmp.dir", getHomeDir().resolve("tmp"));
    }

    public static Path getXslDir() {
        return dir("sksj.xsl.dir", getHomeDir().resolve("xsl"));
    }

    private static Path dir(String property, Path def) {
        String value = System.getProperty(property);
        Path dir = value == null || value.isEmpty() ? def : Paths.get(value);
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
