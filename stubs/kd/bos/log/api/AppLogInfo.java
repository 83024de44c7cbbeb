// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.log.api;

import java.util.Date;

/** An application log record. */
public class AppLogInfo {
    private String bizAppID;
    private String bizObjID;
    private long orgID;
    private long userID;
    private Date opTime;
    private String opName;
    private String opDescription;
    private String clientType;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String toString() {
        return bizObjID + " " + opName + ": " + opDescription;
    }
}
