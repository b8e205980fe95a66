// Stand-in for the key library's AES-GCM-SIV parameters: key size and variant.
package s4;

public final class AesGcmSivParameters {
    public final int keySizeBytes;
    public final PrefixVariant variant;

    public AesGcmSivParameters(int keySizeBytes, PrefixVariant variant) {
        this.keySizeBytes = keySizeBytes;
        this.variant = variant;
    }
}
