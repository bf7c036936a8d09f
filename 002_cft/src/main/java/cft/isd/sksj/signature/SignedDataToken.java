/*
 * Holds one signed-data result: an error code, a displayable flag and the signed text, fixed at
 * construction and only read afterwards.
 */
package cft.isd.sksj.signature;

import com.taltavia.isd.sksj.api.ISignedDataToken;

public class SignedDataToken implements ISignedDataToken {
    private final int error;
    private final boolean displayable;
    private final String signedData;

    public SignedDataToken(int error, boolean displayable, String signedData) {
        this.error = error;
        this.displayable = displayable;
        this.signedData = signedData;
    }

    @Override
    public int getError() {
        return error;
    }

    @Override
    public boolean isDisplayable() {
        return displayable;
    }

    @Override
    public String getSignedData() {
        return signedData;
    }
}
