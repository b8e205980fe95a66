// Stand-in for the request library's parameter source: it gives a copy of its parameters.
package request;

import java.util.HashMap;
import java.util.Map;

public class Observables {
    private final Map<String, Object> params;

    public Observables(Map<String, Object> params) {
        this.params = new HashMap<>(params);
    }

    public Map<String, Object> getParams() {
        return new HashMap<>(params);
    }
}
