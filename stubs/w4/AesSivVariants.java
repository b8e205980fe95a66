// Stand-in for the key library's AES-SIV variant converter: output prefix type to variant.
package w4;

import com.google.crypto.tink.proto.OutputPrefixType;

import java.util.EnumMap;
import java.util.Map;

public final class AesSivVariants {
    /**
     * Output prefix types not put here give null from get, whereas Tink's converter throws
     * GeneralSecurityException.
     */
    public static final Map<OutputPrefixType, AesSivVariant> BY_OUTPUT_PREFIX_TYPE = new EnumMap<>(OutputPrefixType.class);

    static {
        BY_OUTPUT_PREFIX_TYPE.put(OutputPrefixType.TINK, AesSivVariant.TINK);
        BY_OUTPUT_PREFIX_TYPE.put(OutputPrefixType.CRUNCHY, AesSivVariant.CRUNCHY);
        BY_OUTPUT_PREFIX_TYPE.put(OutputPrefixType.LEGACY, AesSivVariant.CRUNCHY);
        BY_OUTPUT_PREFIX_TYPE.put(OutputPrefixType.RAW, AesSivVariant.NO_PREFIX);
    }
}
