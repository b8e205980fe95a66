// Stand-in for the key library's key: parameters, secret key bytes and ID requirement.
package r4;

import app.scoring.DelegateHolder;

import bytes.ByteSequence;

import java.security.GeneralSecurityException;

public final class KeyObject {
    public final Object parameters;
    // One secret per key part, e.g. the AES key then the HMAC key.
    public final DelegateHolder[] keyBytes;
    public final Integer idRequirement;

    /**
     * Parameters with an output prefix need an ID requirement for it; parameters without one
     * must not have one.
     */
    public KeyObject(Object parameters, boolean hasIdRequirement, Integer idRequirement, DelegateHolder... keyBytes) throws GeneralSecurityException {
        if (hasIdRequirement != (idRequirement != null)) {
            throw new GeneralSecurityException(hasIdRequirement
                    ? "Parameters with a prefix need an ID requirement"
                    : "Parameters without a prefix take no ID requirement");
        }
        this.parameters = parameters;
        this.keyBytes = keyBytes;
        this.idRequirement = idRequirement;
    }

    public static DelegateHolder requireSize(DelegateHolder keyBytes, int sizeBytes) throws GeneralSecurityException {
        if (keyBytes == null) {
            throw new GeneralSecurityException("Key bytes are not set");
        }
        int actual = ((ByteSequence) keyBytes.delegate).toByteArray().length;
        if (actual != sizeBytes) {
            throw new GeneralSecurityException(String.format("Key size %d does not match the parameters' %d", actual, sizeBytes));
        }
        return keyBytes;
    }
}
