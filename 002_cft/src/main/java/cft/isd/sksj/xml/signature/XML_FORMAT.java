package cft.isd.sksj.xml.signature;

/**
 * Signature formats, chosen by their id (ISKSJObject.setStandardXMLDSig).
 */
public enum XML_FORMAT {
    /** The appmod (SKSB) format: a Manifest and detached signatures under {@code <Document stan>}. */
    OLD_SKSB(0),
    /** The XStandard format: W3C XML-DSig through Apache Santuario. */
    XSTANDARD(1);

    private final int id;

    XML_FORMAT(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
