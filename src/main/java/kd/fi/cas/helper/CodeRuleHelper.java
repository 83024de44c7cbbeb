/*
 * Obtains a bill number from the platform code-rule service for an entity, defaulting the
 * organization to the bill's org when none is given.
 */
package kd.fi.cas.helper;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/**
 * 编码规则
 */
public class CodeRuleHelper {

    /**
     * 按实体的编码规则生成单据编号；无编码规则时返回空
     *
     * @param orgId    组织id，为空时按单据组织
     * @param ruleName 预留：指定编码规则
     */
    public static String generateNumber(String entityNumber, DynamicObject bill, String orgId, String ruleName) {
        // A non-null orgId passes through unchanged; when it is null and the bill has no org, null
        // is passed to the service.
        if (orgId == null && bill.getDynamicObject("org") != null) {
            orgId = String.valueOf(bill.getDynamicObject("org").getPkValue());
        }
        return ServiceFactory.getService(ICodeRuleService.class).getNumber(entityNumber, bill, orgId);
    }
}
