/*
 * Sends payment bills back. Inside the operation transaction it returns each selected bill to
 * audited status, clears the pay date and the submitted-to-bank-link flag, stores the send-back
 * flag and reason passed in as operation variables, and saves each bill on its own. After every
 * bill is saved, it sends a message-center notice to each bill's creator. The notice links to the
 * bill's form.
 */
package kd.fi.cas.opplugin;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.message.MessageTemplateEnum;

/**
 * 打回操作
 *
 */
public class PaymentBillBitBackOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentBillBitBackOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The list must cover every property written in beginOperationTransaction (billstatus,
        // paydate, iscommitbe, isrepulsed, repulsedreason) and creator, which is read to address
        // the notice.
        fieldKeys.add("billstatus");// 单据状态
        fieldKeys.add("actpayamt");// 实付金额
        fieldKeys.add("sourcebillid");// 来源单据id
        fieldKeys.add("payeracctbank");// 付款账号
        fieldKeys.add("issetbankinterface");// 是银企联
        fieldKeys.add("settletype");// 支付方式

        fieldKeys.add("ispaythroughbe");// 是通过银企联支付
        fieldKeys.add("isonlyread");// 用户是否只读
        fieldKeys.add("actpayamt");// 付款金额
        fieldKeys.add("payeename");// 收款人姓名（对方户名）
        fieldKeys.add("payeebanknum");// 收款人银行账号(对方账号)（必录项）

        fieldKeys.add("recprovince");// 收款人开户省份
        fieldKeys.add("reccity");// 收款人开户城市
        fieldKeys.add("usage");// 用途/附言
        fieldKeys.add("reccountry");// 收款国家/地区

        fieldKeys.add("org");// 公司
		fieldKeys.add("payeracctbank");// 付款账号

        fieldKeys.add("sourcebilltype");// 来源单据类型
        fieldKeys.add("bankpayingid");// 提交银企联返回的唯一标识
        fieldKeys.add("iscommitbe");// 是否提交银企联
		fieldKeys.add("bankpaystatus");// 银行付款状态
        fieldKeys.add("commitbetime");// 提交银企联时间
		fieldKeys.add("paydate");// 支付日期
        fieldKeys.add("isrepulsed");// 是否打回
        fieldKeys.add("repulsedreason");// 打回原因
        fieldKeys.add("creator");// 制单人
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("--------付款单打回操作，begin --------");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both values come from the operation option as strings, and the same flag and reason are
        // applied to every bill in the batch.
        String isbitback = getOption().getVariableValue("isbitback");
        String bitbackopinion = getOption().getVariableValue("bitbackopinion");
        logger.info("isrepulsed 是：" + isbitback + ";repulsedreason 是：" + bitbackopinion + "");
        for (DynamicObject data : dataEntities) {
            // Going back to AUDIT puts the bill into the only status PaymentBillCommitBEOp
            // accepts, so a sent-back bill can be submitted to the bank link again.
            data.set("billstatus", BillStatusEnum.AUDIT.getValue());
            data.set("paydate",null );// 清空支付日期
			data.set("iscommitbe", "0");// 是否提交银企联置为否
            data.set("isrepulsed", isbitback);
            data.set("repulsedreason", bitbackopinion);
            // Each bill is saved in its own call inside the loop rather than as one batch.
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
        // This second loop starts only after the first loop has saved every bill, so no notice
        // goes out for a batch whose save failed partway.
        for (DynamicObject payBill : dataEntities) {
            DynamicObject creator = payBill.getDynamicObject("creator");
            // Bills without a creator are skipped and get no notice.
            if (creator != null) {
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setTemplateNumber(MessageTemplateEnum.CAS_PAYBILL_BITBACK.getValue());
                messageInfo.setEntityNumber("cas_paybill");
                messageInfo.setType("message");
                // The business data id and the link both use the payment bill's id, so opening the
                // notice leads back to that bill.
                messageInfo.setBizDataId(payBill.getLong("id"));
                // The creator is the only recipient.
                messageInfo.setUserIds(Collections.singletonList(creator.getLong("id")));
                // 设置消息Url
                messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_paybill&pkId=" + payBill.getLong("id"));
                // 发送消息
                MessageCenterServiceHelper.sendMessage(messageInfo);
            }
        }
    }
}
