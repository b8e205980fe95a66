// Stand-in for the key library's AES-SIV variants: whether keys add an output prefix (and need an ID).
package w4;

public enum AesSivVariant {
    TINK(true),
    CRUNCHY(true),
    NO_PREFIX(false);

    public final boolean hasIdRequirement;

    AesSivVariant(boolean hasIdRequirement) {
        this.hasIdRequirement = hasIdRequirement;
    }
}
