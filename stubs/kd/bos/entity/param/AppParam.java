// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.param;

/** Which app parameters to read: the app, the view type and the org. */
public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public AppParam(Long id, String appId, String viewType, Long orgId, Long actBookId, Long bookTypeId) {
        this(appId, viewType, orgId, actBookId);
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
