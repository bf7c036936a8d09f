package cft.isd.sksj.signature;

/**
 * Outcome of checking one signature.
 */
public enum SIGNATURE_STATUS {
    VALID,
    INVALID
}
