package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;

/**
 * 认领单反审核校验器：已审核，且通知单仍在、未确认认领结果
 */
public class ClaimBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<String> claimNos = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getString("claimno")).collect(Collectors.toSet());
        Map<String, DynamicObject> notices = QueryServiceHelper.query("cas_claimcenterbill", "id,billno,claimstatus",
                new QFilter[]{new QFilter("billno", "in", claimNos)}).stream()
                .collect(Collectors.toMap(n -> n.getString("billno"), Function.identity(), (a, b) -> a));
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimBill = data.getDataEntity();
            if (!BillStatusEnum.AUDIT.getValue().equals(claimBill.getString("billstatus"))) {
                addMessage(data, ResManager.loadKDString("只有已审核的认领单才能反审核。", "ClaimBillUnAuditValidator_0",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            DynamicObject notice = notices.get(claimBill.getString("claimno"));
            if (notice == null) {
                addMessage(data, ResManager.loadKDString("认领单已取消通知认领。", "ClaimBillUnAuditValidator_1",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (ClaimStatusEnum.SURE.getValue().equals(notice.getString("claimstatus"))) {
                addMessage(data, ResManager.loadKDString("认领通知单已确认认领结果，不能反审核认领单。", "ClaimBillUnAuditValidator_2",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
