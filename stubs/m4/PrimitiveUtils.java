// Stand-in for the key library's helpers: the shared template holder and defensive copies.
package m4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PrimitiveUtils {
    public static final KeyTemplateHolder templateHolder = new KeyTemplateHolder();

    public static List<Object> copyOf(List<?> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    public static byte[] copyFrom(byte[] bytes) {
        return bytes.clone();
    }
}
