// Stand-in for the key library's AES-SIV parameters: key size and variant.
package w4;

public final class AesSivParameters {
    public final int keySizeBytes;
    public final AesSivVariant variant;

    /**
     * Any key size is accepted here; Tink allows only 32, 48 or 64 bytes.
     */
    public AesSivParameters(int keySizeBytes, AesSivVariant variant) {
        this.keySizeBytes = keySizeBytes;
        this.variant = variant;
    }
}
