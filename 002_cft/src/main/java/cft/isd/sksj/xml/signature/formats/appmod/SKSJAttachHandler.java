package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.xml.signature.FileManagerClient;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.web.xmlsig.attach.FileReference;

/**
 * The attachments queued for the next signature, and the fetching, opening and saving of
 * attachment files. In a headless JVM, open and save log instead of showing.
 */
public class SKSJAttachHandler {
    private static final Logger logger = LoggerFactory.getLogger(SKSJAttachHandler.class);

    private static final List<FileReference> attaches = new ArrayList<>();
    private static final DseFileResolver dseFileResolver = new DseFileResolver();

    public static synchronized void addAttach(FileReference attach) {
        attaches.add(attach);
    }

    public static synchronized FileReference[] getAttaches() {
        return attaches.toArray(new FileReference[0]);
    }

    public static synchronized int getNumberOfAttaches() {
        return attaches.size();
    }

    public static synchronized void removeAttaches() {
        attaches.clear();
    }

    public static DseFileResolver getDseFileResolver() {
        return dseFileResolver;
    }

    /**
     * Downloads a URI into a folder of its own under the temporary folder, under the file name
     * the URI names.
     */
    public static File resolveURI(String uri) throws IOException {
        AttachmentToken named = new AttachmentToken();
        named.setRemoteUri(uri);
        Path name = Paths.get(named.getName()).getFileName();
        Path file = Files.createTempDirectory(SKSJMount.getTmpDir(), "attach")
                .resolve(name == null ? "attachment" : name.toString());
        try (InputStream in = new FileManagerClient().openDownloadConnection(new URL(uri)).getInputStream()) {
            Files.copy(in, file);
        }
        logger.debug("attachment [{}] fetched to [{}]", uri, file);
        return file.toFile();
    }

    /** Copies the file under its name into tmpDir and opens it on the desktop. */
    public static void openAttachment(Path file, String name, Path tmpDir) throws IOException {
        Path target = tmpDir.resolve(name == null ? file.getFileName().toString() : Paths.get(name).getFileName().toString());
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
            logger.info("open attachment [{}] (no desktop)", target);
            return;
        }
        Desktop.getDesktop().open(target.toFile());
    }

    /** Asks where to save the file and copies it there. */
    public static void saveAttachment(Path file, String name) throws IOException {
        if (GraphicsEnvironment.isHeadless()) {
            logger.info("save attachment [{}] as [{}] (no display)", file, name);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(name == null ? file.getFileName().toString() : name));
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            Files.copy(file, chooser.getSelectedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Stores the XSL template attachment at path. */
    public static void saveAttachment_XSL(FileReference attachment, Path path) throws IOException {
        if (attachment.getLocalFile() == null) {
            throw new IOException("XSL attachment " + attachment.getManifestUri() + " is not available");
        }
        Files.copy(attachment.getLocalFile().toPath(), path, StandardCopyOption.REPLACE_EXISTING);
    }
}
