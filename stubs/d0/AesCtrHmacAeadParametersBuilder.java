// Stand-in for the key library's AES-CTR-HMAC-AEAD parameters builder.
package d0;

import java.security.GeneralSecurityException;

import s4.AesCtrHmacAeadParameters;
import s4.HmacHashType;
import s4.PrefixVariant;

public final class AesCtrHmacAeadParametersBuilder {
    public Integer aesKeySizeBytes;
    public Integer hmacKeySizeBytes;
    public Integer tagSizeBytes;
    public HmacHashType hashType;
    public PrefixVariant variant;

    /**
     * Every field must be set, and the tag cannot be longer than the hash's digest.
     */
    public AesCtrHmacAeadParameters build() throws GeneralSecurityException {
        if (aesKeySizeBytes == null || hmacKeySizeBytes == null || tagSizeBytes == null || hashType == null || variant == null) {
            throw new GeneralSecurityException("AES-CTR-HMAC-AEAD parameters are not all set");
        }
        // Tink also rejects tags under 10 bytes and needs an IV size; this stub checks neither.
        if (tagSizeBytes > hashType.digestSizeBytes) {
            throw new GeneralSecurityException(String.format("Tag size %d is longer than the %s digest", tagSizeBytes, hashType));
        }
        return new AesCtrHmacAeadParameters(aesKeySizeBytes, hmacKeySizeBytes, tagSizeBytes, hashType, variant);
    }
}
