package ru.fentetec.web.xmlsig.attach;

import java.io.File;

/**
 * Resolves the URI of an attachment named in a signature's Manifest to a local file.
 */
public interface InputFileResolver {

	/**
	 * @param uri the Reference URI as written in the Manifest
	 * @return the local file, or null when the attachment is not available locally
	 */
	File resolve(String uri);
}
