// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.context;

/** The current user and organisation, from the start's settings. */
public class RequestContext {
    /**
     * One context is shared by all threads, where the platform's get returns the current thread's
     * request context.
     */
    private static final RequestContext CONTEXT = new RequestContext();
    private long userId = 1L;
    private String userName = "admin";
    private long orgId = 1L;
    private String client;
    private String loginIP;

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
