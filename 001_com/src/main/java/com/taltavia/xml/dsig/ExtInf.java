/*
 * Collects the attachments of a detached signature. Each Reference element passed to addReference
 * becomes a FileReference holding its URI, the local file the resolver finds for it, a display
 * name, and whether a Ztransform was among its transforms. The list keeps call order and is handed
 * out live by getAttaches.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.attach.InputFileResolver;

/**
 * The attachments (Manifest References to external URIs) of a detached signature.
 */
public class ExtInf {

    private final InputFileResolver fileResolver;
    /**
     * Callers of getAttaches receive this same Vector, so a change they make shows up here.
     */
    private final Vector<FileReference> attaches = new Vector<FileReference>();

    public ExtInf(InputFileResolver fileResolver) {
        this.fileResolver = fileResolver;
    }

    /**
     * Adds the attachment a Manifest Reference names by its URI; the resolver gives its local file.
     */
    public void addReference(Element reference) {
        // getAttribute returns an empty string, not null, when URI is missing, so the steps below
        // still run.
        String uri = reference.getAttribute("URI");
        FileReference ref = new FileReference();
        ref.setManifestUri(uri);
        ref.setRemoteUri(uri);
        // With no resolver, or no file found, the local file stays null and the name falls back to
        // the URI's last path segment. For "docs/a.pdf" that is "a.pdf"; a URI with no slash is
        // used whole, since lastIndexOf gives -1 and substring starts at 0.
        File local = fileResolver == null ? null : fileResolver.resolve(uri);
        ref.setLocalFile(local);
        ref.setOriginalName(local != null ? local.getName() : uri.substring(uri.lastIndexOf('/') + 1));
        // getElementsByTagName matches the qualified name "Transform" at any depth below the
        // Reference, so a prefixed ds:Transform is not matched.
        NodeList transforms = reference.getElementsByTagName("Transform");
        for (int i = 0; i < transforms.getLength(); i++) {
            // A single Ztransform anywhere in the list marks the attachment as transformed; order
            // and other transforms are not looked at.
            if (Ztransform.URI.equals(((Element) transforms.item(i)).getAttribute("Algorithm"))) {
                ref.setTransformed(true);
            }
        }
        attaches.add(ref);
    }

    public Vector<FileReference> getAttaches() {
        return attaches;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("attachments: ").append(attaches.size());
        for (FileReference r : attaches) {
            sb.append("\n  ").append(r.getManifestUri())
              .append(r.isTransformed() ? " (zlib)" : "")
              .append(r.getLocalFile() != null ? " -> " + r.getLocalFile() : "");
        }
        return sb.toString();
    }
}
