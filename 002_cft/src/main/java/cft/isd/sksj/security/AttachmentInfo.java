/*
 * Mutable holder for one attachment's name and the digest algorithm and value recorded for it. It
 * is read through the IAttachmentInfo getters and filled through the plain setters, and each field
 * stays null until its setter is called.
 */
package cft.isd.sksj.security;

import com.taltavia.isd.sksj.api.IAttachmentInfo;

public class AttachmentInfo implements IAttachmentInfo {
    private String name;
    private String digestAlgorithm;
    private String digestValue;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    @Override
    public String getDigestValue() {
        return digestValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

}
