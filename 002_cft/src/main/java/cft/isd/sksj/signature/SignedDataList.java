/*
 * Holds a status and the per-document tokens of a signing or verification result, as given at
 * construction.
 */
package cft.isd.sksj.signature;

import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;

public class SignedDataList implements ISignedDataList {
    private final int status;
    private final SignedDataToken[] tokens;

    public SignedDataList(int status, SignedDataToken[] tokens) {
        this.status = status;
        this.tokens = tokens;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public ISignedDataToken[] getTokens() {
        // The array is handed out as stored, not copied.
        return tokens;
    }
}
