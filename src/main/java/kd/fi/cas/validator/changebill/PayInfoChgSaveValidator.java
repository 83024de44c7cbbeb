/*
 * Checks payment-information change bills on save against their source bills and each of their
 * entries. Source agent pay bills and pay bills are loaded in bulk, their org ids gathered, and
 * cs195 fetched for those orgs in one call. A change bill from an agent pay bill must have a
 * source status found in cs195, or status "A" with isrepay set; otherwise it gets one error and
 * nothing more. Other bills, except receipt changes from pay application bills, then have every
 * entry checked against the current period, the BEI channel for pay bills of identify type "1",
 * and a joint payee name and account change.
 */
package kd.fi.cas.validator.changebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.paybill.IPayChgBillInterface;

public class PayInfoChgSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(PayInfoChgSaveValidator.class);
    @Override
    public void validate() {
        // 源单状态在系统参数允许的范围内，或者是失败重付生成的暂存单据，才能进行支付信息变更。

        //获取代发单或者付款单
        List<Long> ids = new ArrayList<>(4);
        List<Long> ageBillIdList =  Arrays.stream(dataEntities)
                .filter(o -> "cas_agentpaybill".equals(o.getDataEntity().getString("sourcetype")))
                .map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        // Agent pay bill sources are loaded in one query with the fields the status test needs,
        // including isrepay and org.
        DynamicObject[] agentPayBillDts = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billstatus,isrepay,org",new QFilter[] { new QFilter("id", "in", ageBillIdList) });
        if(EmptyUtil.isNoEmpty(agentPayBillDts)){
            // These org ids, plus those added from pay bills below, decide whose cs195 values are
            // fetched; the list may hold repeats.
            ids = Arrays.stream(agentPayBillDts).map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        }
        Map<Object,DynamicObject> billStatusMap = Arrays.stream(agentPayBillDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        List<Long> payBillIdList =  Arrays.stream(dataEntities)
                .filter(o -> "cas_paybill".equals(o.getDataEntity().getString("sourcetype")))
                .map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        DynamicObject[] PayBillDts = BusinessDataServiceHelper.load("cas_paybill",  "id,paymentidentify,org",new QFilter[] { new QFilter("id", "in", payBillIdList) });
        if(EmptyUtil.isNoEmpty(PayBillDts)){
            ids.addAll(Arrays.stream(PayBillDts).map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toList()));
        }
        Map<Object,DynamicObject> payBillStatusMap = Arrays.stream(PayBillDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        // One call returns cs195 per org, keyed by the org id as a string, which is why the lookup
        // below converts the Long id with String.valueOf.
        Map<String, Object> cs195s = SystemParameterHelper.getSystemParamsByOrgIds(ids, "cs195");
        for (ExtendedDataEntity dataEntity   : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Boolean payBool = false;
            if ("cas_agentpaybill".equals(dynamicObject.getString("sourcetype"))) {
                // 代发单的就要走一个代发状态
                Boolean tempBool = true;
                DynamicObject agentBill = billStatusMap.get(dynamicObject.getLong("sourcebillid"));
                String billStatus = agentBill.getString("billstatus");

                String orgId = String.valueOf(agentBill.getDynamicObject("org").getLong("id"));
                String cs195 =  (String)cs195s.get(orgId);
                boolean isRepay = agentBill.getBoolean("isrepay");
                // Payment and receipt changes use the same test and differ only in message.
                // cs195.contains is a substring test on the parameter string, not a set lookup.
                // With no cs195 value, the only way through is status "A" with isrepay set.
                if("paychg".equals(dynamicObject.getString("chgtype"))){
                    //付款信息变更
                    if (StringUtils.isNotEmpty(cs195) && cs195.contains(billStatus) ) {
                        tempBool = false;
                    }else if ("A".equals(billStatus) && isRepay) { //暂存且是失败重付生成的单据允许变更
                        tempBool = false;
                    }
                    // continue skips every later check for this bill, so it gets just this
                    // message.
                    if (tempBool) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("源单已审核状态或者失败重付生成暂存的单据才能进行付款信息变更。", "PayInfoChgSaveValidator_2",
                                "fi-cas-opplugin", new Object[0]));
                        continue;
                    }
                }else{
                    //收款信息变更
                    if (StringUtils.isNotEmpty(cs195) && cs195.contains(billStatus) ) {
                        tempBool = false;
                    }else if ("A".equals(billStatus) && isRepay) { //暂存且是失败重付生成的单据允许变更
                        tempBool = false;
                    }
                    if (tempBool) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("源单暂存、已提交、已审核状态或者失败重付生成暂存的单据才能进行收款信息变更。", "PayInfoChgSaveValidator_3",
                                "fi-cas-opplugin", new Object[0]));
                        continue;
                    }
                }

            }else if ("cas_paybill".equals(dynamicObject.getString("sourcetype"))) {
                DynamicObject payBill = payBillStatusMap.get(dynamicObject.getLong("sourcebillid"));
                DynamicObject paymentIdentify = payBill.getDynamicObject("paymentidentify");
                // payBool becomes true only for pay bill sources whose payment identify has type
                // "1"; it gates the channel rule on each entry.
                if(EmptyUtil.isNoEmpty(paymentIdentify) &&  "1".equals(paymentIdentify.getString("type"))){
                    payBool = true;
                }
            }
            //源单为付款申请单的收款信息变更不做后续校验
            if (dynamicObject.getString("chgtype").equals("recchg") &&
                    dynamicObject.getString("sourcetype").equals("cas_payapplybill")) {
                // Receipt changes from pay application bills stop here; agent pay bills that
                // passed the status test and all other sources go on to the entry checks.
                continue;
            }
            long orgId = 0L;
            DynamicObject org = null;
            // org may be held as a raw Long id or as a referenced object; a missing org leaves
            // orgId at 0, which is then used for the period and parameter lookups.
            if (dynamicObject.get("org") instanceof Long) {
                orgId = (Long)dynamicObject.get("org");
            } else {
                org = dynamicObject.getDynamicObject("org");
                orgId = org == null ? 0L : Long.parseLong(org.getPkValue().toString());
            }
            String sourceType = dynamicObject.getString("sourcetype");
            DynamicObjectCollection entrys = (DynamicObjectCollection)dynamicObject.get("entrys");

            for (DynamicObject entry : entrys) {
                // The period and cs103 depend only on orgId, so each entry fetches the same values
                // again.
                DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
                boolean cs103 = SystemParameterHelper.getParameterBoolean(orgId, "cs103");
                Date afterbizdate = entry.getDate("afterbizdate");
                // With cs103 off, an entry whose new business date is before the start of the
                // org's current period is rejected for pay bill and agent pay bill sources.
                // continue then moves to the next entry and skips that entry's other checks, while
                // other source types with such a date fall through to the checks below.
                if (!cs103 && afterbizdate != null && currentPeriod != null && afterbizdate.before(currentPeriod.getDate("beginDate"))) {
                    if ("cas_paybill".equals(sourceType)) {
                        addErrorMessage(dataEntity,ResManager.loadKDString("不允许录入当前期间之前的付款单。", "PaymentErrorCode_0", "fi-cas-business", new Object[0]));
                        continue;
                    }

                    if ("cas_agentpaybill".equals(sourceType)) {
                        addErrorMessage(dataEntity,ResManager.loadKDString("不允许录入当前期间之前的代发单。", "AgentPayErrorCode_37", "fi-cas-business", new Object[0]));
                        continue;
                    }
                }
                String afterpaychannel = entry.getString("afterpaychannel");
                // For example, a pay bill with identify type "1" and an entry whose new channel is
                // the BEI value gets this error.
                if (payBool && PaymentChannelEnum.BEI.getValue().equals(afterpaychannel)) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("本单付款标识类别为被动，支付渠道不应为银企互联，请修改后再操作。", "PaymentSaveValidator_9", "fi-cas-opplugin", new Object[0]));
                    continue;
                }

                String afterRecerName = entry.getString("afterrecername");
                String changeRecAcctBank = entry.getString("changerecacctbank");
                //是否清除“收款人实名”与“收款账号银行账号”同时变更校验
                boolean isClearValidForRecInfo = isClearValidForRecInfoExt();
                // A new payee real name together with a changed receiving account on one entry is
                // refused unless the extension clears the check; with no continue, several entries
                // may each add this message.
                if (!isClearValidForRecInfo && EmptyUtil.isNoEmpty(afterRecerName) && EmptyUtil.isNoEmpty(changeRecAcctBank)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("收款人实名和收款账号不允许同时变更，请修改后再操作。", "PaymentSaveValidator_12", "fi-cas-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 扩展  是否清除“收款人实名”与“收款账号银行账号”同时变更校验
     */
    private Boolean isClearValidForRecInfoExt (){
        // Asks the registered IPayChgBillInterface extensions through callReplace and uses only
        // the first result.
        PluginProxy<IPayChgBillInterface> pluginProxy = PluginProxy.create(IPayChgBillInterface.class,
                "kd.sdk.fi.cas.extpoint.paybill.IPayChgBillInterface.isClearValidForRecInfoExt");
        List<Boolean> resultList = pluginProxy.callReplace(given -> {
            return given.isClearValidForRecInfoExt();
        });
        // An empty result list or a null first value falls back to FALSE, which keeps the
        // simultaneous-change check active.
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("支付信息变更单 -- 是否清除“收款人实名”与“收款账号”字段同时变更校验扩展返回结果:" + resultList.get(0));
            return resultList.get(0);
        }
        return Boolean.FALSE;
    }
}
