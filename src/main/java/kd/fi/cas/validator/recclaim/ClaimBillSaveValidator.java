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
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;

/**
 * 认领单保存校验器：通知单仍在，且认领类型的认领单只能认领可认领的通知单
 */
public class ClaimBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<String> claimNos = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getString("claimno")).collect(Collectors.toSet());
        Map<String, DynamicObject> notices = QueryServiceHelper.query("cas_claimcenterbill", "id,billno,claimstatus",
                new QFilter[]{new QFilter("billno", "in", claimNos)}).stream()
                .collect(Collectors.toMap(n -> n.getString("billno"), Function.identity(), (a, b) -> a));
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimBill = data.getDataEntity();
            DynamicObject notice = notices.get(claimBill.getString("claimno"));
            if (notice == null) {
                addMessage(data, ResManager.loadKDString("认领单已取消通知认领。", "ClaimBillSaveValidator_0",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            String status = notice.getString("claimstatus");
            if (ClaimTypeEnum.CLAIM.getValue().equals(claimBill.getString("claimtype"))
                    && !ClaimStatusEnum.WAIT.getValue().equals(status) && !ClaimStatusEnum.PART.getValue().equals(status)
                    && !ClaimStatusEnum.CLAIMED.getValue().equals(status)) {
                addMessage(data, ResManager.loadKDString("只有可认领的记录，才能进行认领操作。", "ClaimBillSaveValidator_16",
                        "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
