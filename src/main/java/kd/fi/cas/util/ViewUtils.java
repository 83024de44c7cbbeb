/*
 * Reads the current user's id from the request context.
 */
package kd.fi.cas.util;

import kd.bos.context.RequestContext;

public class ViewUtils {

    /** 当前用户id */
    public static Long getCurrentUser() {
        return RequestContext.get().getCurrUserId();
    }
}
