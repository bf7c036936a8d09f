package ru.fentetec.web.xmlsig.attach;

import java.io.File;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * An attachment of a detached signature: its URI in the Manifest, where it is kept and whether
 * its digest is taken through the zlib transform.
 */
@Getter
@Setter
public class FileReference implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String fileLink;
	protected String originalName;
	protected String manifestUri;
	protected String remoteUri;
	protected File localFile;
	protected boolean transformed;

	public FileReference() {
	}
}
