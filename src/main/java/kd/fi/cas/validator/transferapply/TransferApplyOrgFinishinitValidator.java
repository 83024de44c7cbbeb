/*
 * Rejects transfer-apply documents whose paying org, on any row, has not finished system
 * initialization. It makes two passes over the documents. The first pass collects every distinct
 * paying-org id so the status records can be fetched in one call. The second pass checks each
 * row's org against those records. Each document gets at most one message, for the first
 * uninitialized org found. If no row in the whole batch names a paying org, the lookup is skipped
 * and nothing is reported.
 */
package kd.fi.cas.validator.transferapply;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class TransferApplyOrgFinishinitValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(TransferApplyOrgFinishinitValidator.class);

    @Override
    public void validate() {
        logger.info("TransferApplyOrgFinishinitValidator validate start");

        // This is a set, so an org that appears on many rows or documents is looked up once.
        Set<Long> orgIdList = new HashSet<>();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            DynamicObjectCollection entry = info.getDynamicObjectCollection("cas_transferapply_entry");

            if (entry != null && entry
                    .size() > 0) {
                for (DynamicObject row : entry) {

                    if (row.getDynamicObject("e_payorg") != null) {
                        orgIdList.add(row.getDynamicObject("e_payorg")
                                .getLong("id"));
                    }
                }
            }
        }

        // With no org ids there is nothing to query, so validation ends without messages.
        if (EmptyUtil.isEmpty(orgIdList)) {
            return;
        }

        // One batch call for all collected orgs. The result map is keyed by the org id as a
        // string.
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdList);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            DynamicObjectCollection entry = info.getDynamicObjectCollection("cas_transferapply_entry");

            if (entry != null && entry
                    .size() > 0) {
                for (DynamicObject row : entry) {

                    DynamicObject org = row.getDynamicObject("e_payorg");

                    if (org != null) {
                        // The id is read as a string to match the map's key type.
                        DynamicObject orgInit = orgInitMap.get(org.getString("id"));
                        if (!SystemStatusCtrolHelper.isInitEnable(orgInit)) {

                            // 付款组织未完成初始化，每张单据只提示一次
                            this.addErrorMessage(dataEntity,
                                    SystemStatusCtrolHelper.getNotInitMsg(
                                            CasHelper.getLocalValue(org, "name")));
                            // The break stops the scan of this document's rows after its first
                            // message.
                            break;
                        }
                    }
                }

            }
        }
        logger.info("TransferApplyOrgFinishinitValidator validate end");
    }

}
