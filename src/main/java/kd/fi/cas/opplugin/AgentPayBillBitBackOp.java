/*
 * Sends agent-pay bills back in bulk. For each selected bill it resets the status, clears the bank
 * submission data and, when specific entry ids are passed, sends back only those entries. The
 * values it writes come from the operation variables isbitback, bitbackopinion and the optional
 * bitbackentryids. After the loop, every bill is saved and any entrust-source bills whose status
 * was mirrored are updated in one batch. Only after both of those calls return is a send-back
 * message sent to each bill's creator.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.message.MessageTemplateEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;

/**
 * <p>
 * 代发单批量打回<br>
 * <p>
 */
public class AgentPayBillBitBackOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(AgentPayBillBitBackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("iscommitbe");
        fieldKeys.add("commitbetime");
        fieldKeys.add("isrepulsed");
        fieldKeys.add("cashier");
        fieldKeys.add("settletnumber");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("batchseqid");
        fieldKeys.add("bankagentpaystatus");
        fieldKeys.add("entry");
        fieldKeys.add("e_issuccess");
        fieldKeys.add("entrymatchflag");
        fieldKeys.add("actcount");
        fieldKeys.add("importpayeetype");
        fieldKeys.add("e_paytime");
        fieldKeys.add("entry.e_paytime");
        fieldKeys.add("paytime");
        fieldKeys.add("acttradedate");
        // 分录全部属性也加上
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill", "entry"));
        fieldKeys.add("isrepulsed");
        fieldKeys.add("repulsedreason");
        // The creator field supplies the message recipient, and sourcebillnumber is read by
        // updateEntrustSourceBill.
        fieldKeys.add("creator");
        fieldKeys.add("applyorg");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillnumber");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("--------付款单打回操作，begin --------");
        DynamicObject[] dataEntities = e.getDataEntities();
        String isbitback = getOption().getVariableValue("isbitback");
        String bitbackopinion = getOption().getVariableValue("bitbackopinion");
        logger.info("isrepulsed 是：" + isbitback + ";" + "repulsedreason 是：" + bitbackopinion + "");

        // This list collects the entrust-source bills to update after the loop, with at most one
        // per selected bill.
        List<DynamicObject> sourceBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject agentPayBill : dataEntities) {
            // The bank status is read before it may be cleared below, so the later checks still
            // see its original value.
            String bankAgentStatus = (String) agentPayBill.get("bankagentpaystatus");
            // Audited is the default outcome, and it is overridden to paying only when the
            // send-back is partial.
            agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            agentPayBill.set("isrepulsed", isbitback);
            agentPayBill.set("repulsedreason", bitbackopinion);
            // 已提交标识是否清空
            if (agentPayBill.getInt("actcount") == 0) {
                agentPayBill.set("iscommitbe", false);
            } else if (BeBillStatusEnum.TF.getValue().equals(bankAgentStatus)
                    || BeBillStatusEnum.OF.getValue().equals(bankAgentStatus)) {
                agentPayBill.set("iscommitbe", false);
            }
            agentPayBill.set("isrepulsed", true);
            // The settlement number, bank check flag and batch sequence are cleared on every bill,
            // whatever its bank status.
            agentPayBill.set("settletnumber", null);
            agentPayBill.set("bankcheckflag", null);
            agentPayBill.set("batchseqid", null);
            // 如果银行支付状态不是 PS支付中则清空
            if (!"PS".equals(bankAgentStatus)) {
                agentPayBill.set("bankagentpaystatus", null);
                agentPayBill.set("cashier", null);
            }

            // 需要打回的分录id
            List bitbackEntryIds=null;
            // The bitbackentryids variable is parsed as a JSON list of entry ids for each bill.
            // When it is absent the list stays null, the whole bill is sent back as audited, and
            // no entry is changed.
            if(getOption().containsVariable("bitbackentryids")){
                String bitbackEntryIdStr = getOption().getVariableValue("bitbackentryids");
                bitbackEntryIds= JSON.parseObject(bitbackEntryIdStr, List.class);

            }
            DynamicObjectCollection agentPayEntrys = agentPayBill.getDynamicObjectCollection("entry");
            // 分录部分打回时单据仍为付款状态，全部打回则为已审核
            if(null!=bitbackEntryIds) {
                List<Long> agentPayEntryIds = agentPayEntrys.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
                // For example, a bill with entries 1, 2 and 3 where ids [1, 2] are passed is a
                // partial send-back. Its status returns to paying and iscommitbe is set true, even
                // if it was cleared above. Passing [1, 2, 3] or a superset keeps it audited, as
                // does a bill with no entries.
                if (!bitbackEntryIds.containsAll(agentPayEntryIds)) {
                    agentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
                    agentPayBill.set("iscommitbe", true);
                    // 分录部分打回的话实际交易日期取分录已支付交易日期最大值
                    if (agentPayEntrys.size() > 0) {
                        // This picks the latest non-empty e_paytime across all entries, including
                        // those being sent back. If no entry has a pay time, both acttradedate and
                        // paytime become null. For example, times T1 earlier than T2 give T2.
                        Date date = agentPayEntrys.stream().map(o -> o.getDate("e_paytime")).filter(o -> CasHelper.isNotEmpty(o)).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElseGet(() -> null);
                        agentPayBill.set("acttradedate", date);
                        agentPayBill.set("paytime", date);
                        // Sent-back entries are marked as needing no match only in the partial
                        // case.
                        for (DynamicObject agentPayEntry : agentPayEntrys) {
                            // 已打回的分录
                            if (containsLongList(bitbackEntryIds,agentPayEntry.getLong("id"))) {
                                // 匹配状态设置为无需匹配
                                agentPayEntry.set("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue());
                            }
                        }

                    }
                }else{
                    agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                }
                // 已打回的分录标记为未成功
                for (DynamicObject agentPayEntry : agentPayEntrys) {
                    if (containsLongList(bitbackEntryIds,agentPayEntry.getLong("id"))) {
                        agentPayEntry.set("e_issuccess", false);
                    }
                }
            }
            // 同步更新委托来源代发单的单据状态
            DynamicObject sourceBill = this.updateEntrustSourceBill(agentPayBill);
            if (sourceBill != null) {
                sourceBills.add(sourceBill);
            }
        }
        SaveServiceHelper.save(dataEntities);
        // 更新委托提交数据
        if (!sourceBills.isEmpty()) {
            // The source bills were loaded with only id and billstatus, and they are written with
            // update rather than save.
            SaveServiceHelper.update(sourceBills.toArray(new DynamicObject[0]));
        }

        // 在执行完操作后，发送消息给代发单创建者
        for (DynamicObject agentPayBill : dataEntities) {
            // Each bill gets one message, addressed only to its creator, with a link that opens
            // the agent-pay bill form by that bill's id.
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setMessageTag(new LocaleString(ResManager.loadKDString("代发单打回", "AgentPayBillBitBackOp_0", "fi-cas-opplugin", new Object[0])));
            messageInfo.setTemplateNumber(MessageTemplateEnum.CAS_AGENTPAYBILL_BITBACK.getValue());
            messageInfo.setEntityNumber("cas_agentpaybill");
            messageInfo.setType("message");
            long bizBillId = agentPayBill.getLong("id");
            messageInfo.setBizDataId(bizBillId);
            messageInfo.setUserIds(Collections.singletonList(agentPayBill.getDynamicObject("creator").getLong("id")));
            messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_agentpaybill&pkId=" + bizBillId);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }

    /**
     * 委托推送生成的代发单打回时，把来源代发单的单据状态同步为当前状态
     */
    private DynamicObject updateEntrustSourceBill(DynamicObject agentPayBill) {
        // 仅处理委托推送生成的代发单
        if (AgentPayBillHelper.isEntrustPush(agentPayBill)) {
            // The method returns null when the bill was not entrust-pushed, has no source bill
            // number, or no bill matches that number, and the caller then skips it.
            String sourceBillNo = agentPayBill.getString("sourcebillnumber");
            if (StringUtils.isNotEmpty(sourceBillNo)) {
                // 按单据编号查询来源代发单
                QFilter qFilter = new QFilter("billno", "=", sourceBillNo);
                // 更新代发单据状态
                DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", "id,billstatus", qFilter.toArray());
                if (sourceAgentBill != null) {
                    // The status is copied rather than recomputed, so a partial send-back gives
                    // the source bill paying and a full one gives it audited.
                    sourceAgentBill.set("billstatus", agentPayBill.get("billstatus"));
                    return sourceAgentBill;
                }
            }
        }
        return null;
    }
    private boolean containsLongList(List bitbackEntryIds, long id) {

            // A null list means no entry is treated as sent back.
            if(null==bitbackEntryIds){return false;}
            for (Object c:bitbackEntryIds
                 ) {
                // This is a linear scan in which each element is cast to Long and unboxed, so the
                // match is by numeric value.
                if((Long)c==id){return true;}
            }
            return false;
            }
}
