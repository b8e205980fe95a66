// Stand-in for the app library's collection helpers: maps each element of a list.
package m4;

import a1.ValueMapper;

import java.util.ArrayList;
import java.util.List;

public final class Observables {

    public static List<Object> transform(List<?> list, ValueMapper mapper) {
        List<Object> result = new ArrayList<>(list.size());
        for (Object element : list) {
            result.add(mapper.apply(element));
        }
        return result;
    }
}
