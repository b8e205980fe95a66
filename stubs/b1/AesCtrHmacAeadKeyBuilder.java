// Stand-in for the key library's AES-CTR-HMAC-AEAD key builder.
package b1;

import app.scoring.DelegateHolder;

import java.security.GeneralSecurityException;

import r4.KeyObject;

import s4.AesCtrHmacAeadParameters;

public final class AesCtrHmacAeadKeyBuilder {
    public AesCtrHmacAeadParameters parameters;
    public DelegateHolder aesKeyBytes;
    public DelegateHolder hmacKeyBytes;
    public Integer idRequirement;

    /**
     * The arguments pick this builder's role in the class it stands in for; building an
     * AES-CTR-HMAC-AEAD key is the only role here.
     */
    public AesCtrHmacAeadKeyBuilder(int role, boolean flag) {
    }

    /**
     * Both key parts must match the sizes in the parameters. The key holds the AES key, then the
     * HMAC key.
     */
    public KeyObject build() throws GeneralSecurityException {
        if (parameters == null) {
            throw new GeneralSecurityException("Parameters are not set");
        }
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, idRequirement,
                KeyObject.requireSize(aesKeyBytes, parameters.aesKeySizeBytes),
                KeyObject.requireSize(hmacKeyBytes, parameters.hmacKeySizeBytes));
    }
}
