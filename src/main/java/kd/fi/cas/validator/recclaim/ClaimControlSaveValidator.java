/*
 * Checks a claim control settings entity before save. It first tests whether the current user
 * holds the save permission on the claim control form for the current organization. It then checks
 * that each entry row has a core bill type that is present and unique, and a claim dimension that
 * is not empty. Every failure adds an Error-level message to the entity.
 */
package kd.fi.cas.validator.recclaim;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.StringUtils;

public  class ClaimControlSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ClaimControlSaveValidator.class);

    @Override
    public void validate() {
        final String appId = AppMetadataCache.getAppInfo("cas").getId();
        // The permission is checked once for the request's organization, not once per entity, so
        // every entity in the batch gets the same result. The last argument is the permission item
        // identifier, passed as is.
        boolean currentUserPer = PermissionHelper.checkCurrentUserPermission(appId, RequestContext.get().getOrgId(), "cas_claimcontrol", "0=KX5+QVF5+R");
        logger.info("ClaimControlSaveValidator+CurrentUserPermission:"+currentUserPer);
        for (final ExtendedDataEntity data : dataEntities) {
            // A missing permission does not stop the row checks, so one entity can collect this
            // message along with row errors.
            if(!currentUserPer){
                String msg = ResManager.loadKDString("无“认领控制设置”的“保存”权限，请联系管理员。",
                        "ClaimBillSaveValidator_12", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            final DynamicObject claimConData = data.getDataEntity();
            final DynamicObjectCollection entryCol = claimConData.getDynamicObjectCollection("entry");
            // Groups rows by core bill type and skips empty types, so the size of a type's list is
            // the number of rows sharing it. For example, two rows both of type A give a list of
            // size 2.
            Map<String,List<DynamicObject>> coreBillTypeMap = entryCol.stream()
                    .filter(row -> StringUtils.isNotEmpty(row.getString("corebilltype")))
                    .collect(Collectors.groupingBy(row -> row.getString("corebilltype")));
            for (DynamicObject row : entryCol) {
                String key = row.getString("corebilltype");
                if(CasHelper.isNotEmpty(key)){
                    List<DynamicObject> list = coreBillTypeMap.get(key);
                    // Each row of a repeated type adds its own message and skips its dimension
                    // check through continue, so two rows of type A give two identical messages.
                    if(null != list && list.size() > 1){
                        String msg = ResManager.loadKDString("认领控制面板中核心单据类型不唯一。",
                                "ClaimBillSaveValidator_10", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                        continue;
                    }
                    String claimDimension = row.getString("claimdimension");
                    if(StringUtils.isEmpty(claimDimension)){
                        String msg = ResManager.loadKDString("认领控制面板中认领维度不能为空。",
                                "ClaimBillSaveValidator_11", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                } else {
                    String msg = ResManager.loadKDString("核心单据类型不能为空。",
                            "ClaimBillSaveValidator_13", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

            }
        }
    }
}
