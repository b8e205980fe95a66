// Stand-in for the key library's ChaCha20-Poly1305 key factory: a 32-byte key with its variant.
package s4;

import app.scoring.DelegateHolder;

import java.security.GeneralSecurityException;

import r4.KeyObject;

public final class ChaCha20Poly1305KeyCreator {

    public static KeyObject create(PrefixVariant variant, DelegateHolder keyBytes, Integer idRequirement) throws GeneralSecurityException {
        return new KeyObject(variant, variant.hasIdRequirement, idRequirement, KeyObject.requireSize(keyBytes, 32));
    }
}
