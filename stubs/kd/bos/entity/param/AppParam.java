// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.param;

/** Which app parameters to read: the app, the view type and the org. */
public class AppParam {
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
    }

    public AppParam(Long id, String appId, String viewType, Long orgId, Long actBookId, Long bookTypeId) {
        this(appId, viewType, orgId, actBookId);
    }
}
