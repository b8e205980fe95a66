// Stand-in for the key library's HMAC hash types, each with its digest size in bytes.
package s4;

import com.google.crypto.tink.proto.HashType;

import java.security.GeneralSecurityException;

/**
 * Maps proto hash types to HMAC types with digest sizes; other values throw
 * GeneralSecurityException.
 */
public enum HmacHashType {
    SHA1(20),
    SHA224(28),
    SHA256(32),
    SHA384(48),
    SHA512(64);

    public final int digestSizeBytes;

    HmacHashType(int digestSizeBytes) {
        this.digestSizeBytes = digestSizeBytes;
    }

    public static HmacHashType fromProto(HashType hashType) throws GeneralSecurityException {
        switch (hashType) {
            case SHA1:
                return SHA1;
            case SHA224:
                return SHA224;
            case SHA256:
                return SHA256;
            case SHA384:
                return SHA384;
            case SHA512:
                return SHA512;
            default:
                throw new GeneralSecurityException("Unable to parse HashType: " + hashType);
        }
    }
}
