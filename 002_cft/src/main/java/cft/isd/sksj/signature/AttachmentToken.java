/*
 * Represents one file attached to a signed document: it derives a display name and location from
 * the remote or manifest URI, fetches the file on demand and checks it against a declared Base64
 * digest. It then hands the file to the attach handler to open or save. resolve() fills localFile
 * and records any failure in errMsg, and skipView bars open and save after a digest problem.
 * open() and save() go through resolveWithView(), which shows a stored or new error as a warning
 * first. getName() and getLocation() re-derive their values from the current URIs on each call.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AttachmentInfo;

import com.taltavia.xml.dsig.DigestMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.web.xmlsig.attach.FileReference;

public class AttachmentToken extends FileReference implements AttachmentInfo {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentToken.class);

    private String name;
    private String digestAlgorithm;
    private String digestValue;
    private transient String location;
    /**
     * An empty errMsg means no failure so far; resolveWithView compares against exactly "" to
     * decide whether to warn.
     */
    private transient String errMsg = "";
    /**
     * Set only when the digest check fails or cannot run, and stops open and save from touching
     * the file.
     */
    private transient boolean skipView;

    public void setDigestAlgorithm(String digestAlg) {
        digestAlgorithm = digestAlg;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

    public String getDigestValue() {
        return digestValue;
    }

    public AttachmentToken() {
    }

    /**
     * Copies the reference fields of another FileReference; the digest algorithm and value are not
     * copied, and a null argument leaves every field at its default.
     */
    public AttachmentToken(FileReference fileReference) {
        if (fileReference == null) {
            return;
        }

        this.fileLink = fileReference.getFileLink();
        this.originalName = fileReference.getOriginalName();
        this.manifestUri = fileReference.getManifestUri();
        this.localFile = fileReference.getLocalFile();
        this.remoteUri = fileReference.getRemoteUri();
        this.transformed = fileReference.isTransformed();
    }

    private void build() {
        // With neither URI set, name and location keep whatever they held before, which is null on
        // a fresh token.
        if (remoteUri == null && manifestUri == null) {
            return;
        }

        String localPath = localFile == null ? "" : localFile.toString();
        String sourceUri = remoteUri == null ? manifestUri : remoteUri;

        String uri = Objects.equals(sourceUri, localPath) ? localFile.toString() : sourceUri;

        String fileName = "";
        String filePath = "";
        // Имя файла берётся из параметра localURI в строке запроса, если он есть
        try {
            // A plain file path makes new URL throw MalformedURLException, an IOException, which
            // is swallowed so the path falls through to the File-based split below.
            URL url = new URL(uri);
            String query = url.getQuery();
            if (query != null) {
                query = query.replace('&', '\n');
                Properties p = new Properties();
                p.load(new ByteArrayInputStream(query.getBytes()));

                fileName = URLDecoder.decode(p.getProperty("localURI", ""), "windows-1251");
                filePath = uri.substring(0, uri.indexOf("?"));
            }
        } catch (IOException ignored) {
        }

        // Reached for non-URL paths and for URLs without localURI; /tmp/a.pdf gives name a.pdf and
        // location /tmp.
        if (fileName == null || fileName.length() == 0) {
            File f = new File(uri);
            fileName = f.getName();
            File parent = f.getParentFile();
            filePath = parent == null ? "" : parent.getPath();
        }

        this.name = fileName;
        this.location = filePath;
    }

    @Override
    public String getName() {
        build();
        return name;
    }

    @Override
    public String getLocation() {
        build();
        return location;
    }

    /**
     * Получает файл вложения, проверяет хэш, обрабатывает ошибки
     */
    public void resolve() {
        // Downloads only when no local copy exists and a remote URI is known; once localFile is
        // set, later calls do nothing, so the digest is checked just once, right after the
        // download.
        if (localFile == null && remoteUri != null) {
            try {
                localFile = SKSJAttachHandler.resolveURI(remoteUri);
                this.setRemoteUri(remoteUri);
                this.setOriginalName(localFile.getName());
                this.setLocalFile(localFile);
                this.setTransformed(false);
                this.setManifestUri(remoteUri);
            } catch (Exception ex) {
                // localFile stays null here, so open and save skip the file after the warning.
                errMsg = SksLanguage.getBundle().getString("err_access_attach_file");
                logger.error(errMsg + ": " + ex.getMessage());
                return;
            }

            /* Проверка хэш-кода */
            if (localFile != null && this.digestAlgorithm != null) {
                try {
                    DigestMethod md = DigestMethod.getInstance(digestAlgorithm);
                    md.write(Files.readAllBytes(localFile.toPath()));
                    byte[] digest = md.getDigest();

                    // The computed digest is Base64-encoded and compared as text with the declared
                    // value.
                    String digestCalc = Base64.getEncoder().encodeToString(digest);
                    if (!digestValue.equals(digestCalc)) {
                        errMsg = SksLanguage.getBundle().getString("err_hash_mismatch");
                        logger.error("Hash mismatch, declared " + digestValue + ", calculated " + digestCalc);
                        skipView = true;
                    }
                } catch (Exception ex) {
                    errMsg = SksLanguage.getBundle().getString("err_hash_not_verified");
                    logger.error(errMsg + ": " + ex.getMessage());
                    skipView = true;
                }
            }
        }
    }

    private void resolveWithView() {
        // Once errMsg is set, resolve is not called again for this token; the stored message is
        // just shown again.
        if (!"".equals(errMsg)) {
            SksjView.showWarning(errMsg);
            return;
        }
        resolve();
        if (!"".equals(errMsg)) {
            SksjView.showWarning(errMsg);
        }
    }

    public void open() {
        resolveWithView();
        // открываем файл
        try {
            if (localFile != null && !skipView) {
                // name is read straight from the field, which only build fills, through getName or
                // getLocation.
                SKSJAttachHandler.openAttachment(localFile.toPath(), name, SKSJMount.getTmpDir());
            }
        } catch (Throwable ex) {
            String msg = SksLanguage.getBundle().getString("OPEN_FILE_WRN") + ": " + ex.getMessage();
            logger.error("dialog: " + msg);
            SksjView.showWarning(msg);
            // откроем диалог сохранения
            save0();
        }
    }

    public void save() {
        resolveWithView();
        // сохраняем файл
        save0();
    }

    private void save0() {
        try {
            if (localFile != null && !skipView) {
                SKSJAttachHandler.saveAttachment(localFile.toPath(), name);
            }
        } catch (Throwable ex) {
            String msg = SksLanguage.getBundle().getString("SAVE_FILE_WRN") + ": " + ex.getMessage();
            logger.error("dialog: " + msg);
            SksjView.showWarning(msg);
        }
    }
}
