/*
 * Builds AppLogInfo records for the cas application, stamped with the current user and time. The
 * operation name and description texts come from MultiLangEnumBridge objects, which are resolved
 * when the log is built.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;

/**
 * 应用日志
 */
public class AppLogHelper {

    public static MultiLangEnumBridge buildMultiLangBridge(String description, String resourceId, String systemType) {
        return new MultiLangEnumBridge(description, resourceId, systemType);
    }

    /** 业务对象 entity 上操作 opKey 的应用日志，描述为 desc 按 args 格式化 */
    public static AppLogInfo createAppLog(String entity, long orgId, String opKey, MultiLangEnumBridge opName,
                                          MultiLangEnumBridge desc, Object[] args) {
        AppLogInfo log = new AppLogInfo();
        log.setBizAppID("cas");
        log.setBizObjID(entity);
        log.setOrgID(orgId);
        log.setUserID(RequestContext.get().getCurrUserId());
        log.setOpTime(new Date());
        log.setOpName(opName.loadKDString());
        // The resolved description is used as a String.format pattern, so args must fit its
        // placeholders or an IllegalFormatException is thrown.
        log.setOpDescription(String.format(desc.loadKDString(), args));
        // The operation key is stored in the client type field.
        log.setClientType(opKey);
        return log;
    }
}
