// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.openapi.common.util;

import java.util.Map;

import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;

/**
 * OpenAPI calls reach other apps (hosts): each is answered as an app that holds none of these bills
 * would: a successful query with no rows.
 */
public class OpenApiSdkUtil {
    public static OpenApiResult invoke(String path, Map<String, Object> params) {
        return new OpenApiResult(true, null, new ApiQueryResult());
    }
}
