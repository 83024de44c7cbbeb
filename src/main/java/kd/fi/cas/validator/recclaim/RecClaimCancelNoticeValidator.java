/*
 * Checks whether claim notices may have their claim notification cancelled. It collects every
 * billno in the batch and finds, in one query, the claim bills whose claimno is among them. For
 * each notice it then requires four things: a waiting claim status, no matching claim bill, the
 * isunclaim flag unset, and the unmerged merge status.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 取消通知认领校验器
 */
public class RecClaimCancelNoticeValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!EmptyUtil.isEmpty(dataEntities)) {
            // The set drops duplicate numbers and feeds a single IN query, so claim bills are not
            // looked up once per entity.
            Set<String> claimCenterBillNos = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getString("billno")).collect(Collectors.toSet());
            Set<String> claimBillNumbers = QueryServiceHelper
                    .query("cas_claimbill", "id,claimno", new QFilter("claimno", "in", claimCenterBillNos).toArray())
                    .stream().map(claimbill -> claimbill.getString("claimno")).collect(Collectors.toSet());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject info = dataEntity.getDataEntity();
                String claimstatus = info.getString("claimstatus");
                if (!ClaimStatusEnum.WAIT.getValue().equals(claimstatus)) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("只有已发起认领通知，且处于“待认领”状态的，才能取消通知认领。", "RecClaimCancelNoticeValidator_0", "fi-cas-opplugin"),
                            ErrorLevel.Error);
                }
				// A notice whose billno matches any claim bill's claimno gets this message. For
				// example, a notice with billno N1 is flagged when a claim bill with claimno N1
				// exists.
				if (claimBillNumbers.contains(info.getString("billno"))) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("只有已发起认领通知，且不存在未处理的认领单，才能取消通知认领。", "RecClaimCancelNoticeValidator_3", "fi-cas-opplugin"));
				}
                Boolean isunclaims = info.getBoolean("isunclaim");
                if (isunclaims) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("通知单已经进行了未认领入账操作，无法取消通知认领。", "RecClaimCancelNoticeValidator_1", "fi-cas-opplugin"),
                            ErrorLevel.Error);
                }
                String mergestatus = info.getString("mergestatus");
                // StringUtils.equals compares the enum value with the field, so a null merge
                // status also fails this check.
                if (!StringUtils.equals(MergeStatusEnum.UNMARGE.getValue(), mergestatus)) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("通知单不是未合并状态，无法取消通知认领。", "RecClaimCancelNoticeValidator_2", "fi-cas-opplugin"),
                            ErrorLevel.Error);
                }

            }
        }


    }



}
