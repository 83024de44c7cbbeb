// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rows of an OpenAPI query. */
public class ApiQueryResult {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
