/*
 * Cancels claim notices by deleting the selected bills, together with the bills merged into them,
 * and then notifying the bills' recipients. onPreparePropertys requests the fields that the
 * message text and recipient lists read, and onAddValidators adds RecClaimCancelNoticeValidator.
 * beforeExecuteOperationTransaction groups entryentity1 rows by claim type and formats a title and
 * content per bill. It then deletes in a new transaction and passes only the data of bills whose
 * delete succeeded to the sender.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.ClaimAuthorityEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.validator.recclaim.RecClaimCancelNoticeValidator;

/**
 * @description 认领中心通知认领取消
 */
public class RecClaimCancelNoticeOp extends AbstractOperationServicePlugIn {
    /**
     * 新增预处理字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the fields read in beforeExecuteOperationTransaction so they are loaded on the
        // data entities passed to it.
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("billno");
        lst.add("claimstatus");
        lst.add("sourceid");
        lst.add("entryentity1" + ".claimtype");
        lst.add("entryentity1" + ".claimtypeid");
        lst.add("currency");
        lst.add("reamount");
        lst.add("oppunit");
        lst.add("description");
        lst.add("tradetime");
        lst.add("tradedetailno");
        lst.add("isunclaim");
        lst.add("mergestatus");
        lst.add("businesstype");
        lst.add("payamount");
    }

    /**
     * 增加删除校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RecClaimCancelNoticeValidator());
    }

    /**
     * 执行删除后通知
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // infos gathers the primary keys to delete. claimType maps each bill's key to lists keyed
        // userids, usergroupids, orgids, roleids, title, content and biztype.
        Set<Object> infos = new HashSet<Object>(e.getDataEntities().length);
        Map<Object,Map<String,List<Object>>> claimType = new HashMap<Object,Map<String,List<Object>>>(e.getDataEntities().length);
        Map<String,List<Object>> typeValue = null;
        DynamicObjectCollection dycoll = null;
        List<Object> noticeMes = null;
        StringBuilder message = new StringBuilder();
        // The pattern prints the month without a leading zero but pads the day to two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            idList.add(info.getLong("id"));
            typeValue = new HashMap<>();
            dycoll = info.getDynamicObjectCollection("entryentity1");
            // Rows are split by claimtype; only user group ids are read as Long, while the other
            // kinds keep the stored value as it is.
            typeValue.put("userids", dycoll.stream().filter(dy ->StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            typeValue.put("usergroupids", dycoll.stream().filter(dy ->StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(), dy.getString("claimtype"))).map(dy -> dy.getLong("claimtypeid")).collect(Collectors.toList()));
            typeValue.put("orgids", dycoll.stream().filter(dy ->StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            typeValue.put("roleids", dycoll.stream().filter(dy ->StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
            message.setLength(0);
            noticeMes = new ArrayList<>();
            BigDecimal recAmount = info.getBigDecimal("reamount");
            BigDecimal payAmount = info.getBigDecimal("payamount");
            // The receipt amount is used unless it is zero; otherwise the payment amount is used.
            // Example: reamount 0 and payamount 50 give 50.
            BigDecimal amount = recAmount.compareTo(BigDecimal.ZERO) != 0 ? recAmount : payAmount;
            String bizType = info.getString("businesstype");
            // Any business type other than rec is labeled as a payment.
            String bizTypeStr = "rec".equals(bizType)? ResManager.loadKDString("收款","RecClaimCancelNoticeOp_3","",new Object[0]) : ResManager.loadKDString("付款","RecClaimCancelNoticeOp_4","",new Object[0]);
            String curSign = info.getDynamicObject("currency").getString("sign");
            String amountStr = CasHelper.formatDecimal(amount, 2);
            noticeMes.add(String.format(ResManager.loadKDString("1笔%1$s（金额：%2$s%3$s）已取消通知认领。", "RecClaimCancelNoticeOp_0", "fi-cas-opplugin",
                    new Object[0]), bizTypeStr, curSign, amountStr));
            typeValue.put("title", noticeMes);
            // The builder is reset and a new list is started, so the title and content end up in
            // separate single-item lists.
            message.setLength(0);
            noticeMes = new ArrayList<>();
            message.append(String.format(ResManager.loadKDString("以下%1$s已取消通知认领，请进入%2$s入账中心查看详情：", "RecClaimCancelNoticeOp_2", "fi-cas-opplugin", new Object[0]), bizTypeStr,bizTypeStr));
            message.append("\r\n");
            // A null description prints as empty text; the trade time uses the date pattern above.
            String desc = info.getString("description") == null ? "" : info.getString("description");
            message.append(String.format(ResManager.loadKDString("%1$s金额：%2$s%3$s，对方户名：%4$s，摘要：%5$s，交易时间：%6$s，交易明细编号：%7$s，请知悉。", "RecClaimCancelNoticeOp_1", "", new Object[0]),
                    bizTypeStr,curSign, amountStr,
                    info.getString("oppunit"), desc, sdf.format(info.getDate("tradetime")),
                    info.getString("tradedetailno")));
            noticeMes.add(message.toString());
            typeValue.put("content", noticeMes);
            typeValue.put("biztype" , Collections.singletonList(bizType));
            claimType.put(info.getPkValue(), typeValue);
            infos.add(info.getPkValue());
        }
        //合单ID集合
        QFilter margeid = new QFilter("margeid", "in", idList).and(new QFilter("mergestatus","=", MergeStatusEnum.MARFED.getValue()));
        DynamicObject[] childClaim = BusinessDataServiceHelper.load("cas_claimcenterbill","id",new QFilter[]{margeid});
        infos.addAll(Arrays.stream(childClaim).map(o ->o.getPkValue()).collect(Collectors.toList()));

        if (infos.size() > 0) {
            OperationResult execOperate = null;
            // The delete runs inside a newly opened transaction rather than the current one.
            try (TXHandle tx = TX.requiresNew()) {
                execOperate = OperateServiceHelper.execOperate("delete", "cas_claimcenterbill", infos.toArray(), OperateOption.create());
            }
            Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<Object, Map<String, List<Object>>>(infos.size());
            // Only bills reported as deleted keep their notice data; a bill whose delete failed
            // sends nothing.
            List<Object> successPkid = execOperate.getSuccessPkIds();
            for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
                if (successPkid.contains(claim.getKey())) {
                    claimTypeTemp.put(claim.getKey(), claim.getValue());
                }
            }
            // Sending depends on the extended configuration switch; the delete happens either way.
            if (ExtendConfigHelper.shouldSendCancelClaimMsg()) {
                RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp,"cancel");
            }
        }
    }

}
