/*
 * Checks the selected notices before a claim or batch claim runs. Each notice must be in a
 * claimable status. The selection must not mix pay with rec or recticket business types. Unless
 * the org's parameter allows excess, the amounts must leave something to claim. The current user
 * must not already hold a conflicting claim bill. The user's open claim bills for all notices are
 * loaded in one query, grouped by claim number and matched to each notice by bill number.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;

public class ClaimBeforeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // This grouping is used only to see which business types occur anywhere in the selection.
        Map<String, List<ExtendedDataEntity>> businessType = Arrays
                .stream(dataEntities).collect(Collectors.groupingBy(o -> o.getDataEntity().getString("businesstype")));


        List<String> billNoList = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("billno"))
                .collect(Collectors.toList());
        List<Object> billStatusList = new ArrayList<>();
        billStatusList.add(BillStatusEnum.SUBMIT.getValue());
        billStatusList.add(BillStatusEnum.SAVE.getValue());

        QFilter qFilter = new QFilter("claimno", "in", billNoList);
        QFilter billstatusQf = new QFilter("billstatus", "in", billStatusList);
        // The filters keep only claim-type bills that the current user created and that are
        // submitted or saved, so the later checks see only this user's open claims.
        QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno,billstatus,createtime,entryentity",
                new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});

        Map<String, List<DynamicObject>> claimMap = Arrays.stream(claimBills).collect(Collectors.groupingBy(o -> o.getString("claimno")));
        //单据级校验
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            BigDecimal reAmount = claimData.getBigDecimal("reamount");
            BigDecimal unClaimAmount = claimData.getBigDecimal("unclaimamount");
            if (!StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.WAIT.getValue())
                    && !StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.PART.getValue())
                    && !StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.CLAIMED.getValue())) {
                String msg = ResManager.loadKDString("只有可认领的记录，才能进行认领操作。", "ClaimNoticeEditPlugin_31",
                        "fi-cas-formplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //控制是否是超额核销
            boolean isExcess = SystemParameterHelper.getParameterBoolean(claimData.getDynamicObject("org").getLong("id"),"cs120");

            // This condition depends only on the whole selection, so when it holds every notice
            // gets the same error. For example, one pay notice selected with one rec notice makes
            // both fail.
            if (businessType.containsKey("pay") && (businessType.containsKey("rec") || businessType.containsKey("recticket"))) {
                String msg = ResManager.loadKDString("批量认领不同时支持付款和收款，请重新选择。", "ClaimBeforeValidator_3", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            if (!isExcess) {
                // A positive received amount needs a positive unclaimed amount, so reamount 100
                // with unclaimamount 0 fails. A negative received amount needs a negative
                // unclaimed amount. A received amount of zero passes both branches.
                if (reAmount.compareTo(BigDecimal.ZERO) > 0 && unClaimAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    String msg = ResManager.loadKDString("未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择。", "ClaimBeforeValidator_0", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                } else if (reAmount.compareTo(BigDecimal.ZERO) < 0 && unClaimAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    String msg = ResManager.loadKDString("收款金额为负数，未认领金额小于0的认领通知单，才能够认领/批量认领，请重新选择。", "ClaimBeforeValidator_4", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }

            List<DynamicObject> claimblls = claimMap.get(claimData.getString("billno"));
            //当前用户已有该通知单的认领单
            if (null != claimblls && claimblls.size() > 0) {
                // Any submitted claim bill that this user holds for the notice blocks the claim
                // outright.
                List<DynamicObject> submitDtList = claimblls.stream().filter(o -> BillStatusEnum.SUBMIT.getValue().equals(o.get("billstatus"))).collect(Collectors.toList());
                if (null != submitDtList && submitDtList.size() > 0) {
                    //再存在，则不允许点击认领，提交态
                    String msg = ResManager.loadKDString("当前用户已有已提交的认领单，不能认领/批量认领，请重新选择。", "ClaimBeforeValidator_1", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }
            // Saved bills are examined only when none is submitted; claimblls is null when the
            // user has no open claim bill for this notice.
            if (null != claimblls && claimblls.stream().noneMatch(o -> BillStatusEnum.SUBMIT.getValue().equals(o.get("billstatus")))) {
                List<DynamicObject> claimbllsSave = claimblls.stream().filter(o -> BillStatusEnum.SAVE.getValue().equals(o.get("billstatus"))).collect(Collectors.toList());
                if (null != claimbllsSave && claimbllsSave.size() > 0) {
                    DynamicObject recentObj = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_claimbill"));
                    Date recentDate = null;
                    // The first saved bill sets both recentDate and recentObj; any later bill
                    // whose creation time is after recentDate then becomes the chosen bill.
                    for (DynamicObject claimbill : claimbllsSave) {
                        Date createtime = claimbill.getDate("createtime");
                        // 按创建时间选取认领单
                        if (recentDate == null) {
                            recentDate = createtime;
                            recentObj = claimbill;
                        }
                        recentObj = createtime.compareTo(recentDate) > 0 ? claimbill : recentObj;
                    }
                    // The block applies only when the chosen saved bill has more than one detail
                    // entry; a saved bill with zero or one entry lets the claim go ahead.
                    if (CasHelper.isNotEmpty(recentObj) && recentObj.getDynamicObjectCollection("entryentity").size() > 1) {
                        //存在，则不允许点击认领，暂存态
                        String msg = ResManager.loadKDString("当前用户已有暂存的认领单，且存在多条认领明细，不能进行认领/批量认领，请重新选择。", "ClaimBeforeValidator_2", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
