// Stand-in for the key library's AEAD variants: whether keys add an output prefix (and need an ID).
package s4;

public enum PrefixVariant {
    AES_CTR_HMAC_TINK(true),
    AES_CTR_HMAC_CRUNCHY(true),
    AES_CTR_HMAC_NO_PREFIX(false),
    AES_EAX_TINK(true),
    AES_EAX_CRUNCHY(true),
    AES_EAX_NO_PREFIX(false),
    AES_GCM_TINK(true),
    AES_GCM_CRUNCHY(true),
    AES_GCM_NO_PREFIX(false),
    AES_GCM_SIV_TINK(true),
    AES_GCM_SIV_CRUNCHY(true),
    AES_GCM_SIV_NO_PREFIX(false),
    CHACHA20_POLY1305_TINK(true),
    CHACHA20_POLY1305_CRUNCHY(true),
    CHACHA20_POLY1305_NO_PREFIX(false),
    XCHACHA20_POLY1305_TINK(true),
    XCHACHA20_POLY1305_CRUNCHY(true),
    XCHACHA20_POLY1305_NO_PREFIX(false);

    public final boolean hasIdRequirement;

    PrefixVariant(boolean hasIdRequirement) {
        this.hasIdRequirement = hasIdRequirement;
    }
}
