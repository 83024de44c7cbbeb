/*
 * Checks bills before they are committed to the bank-enterprise channel ("bei"). preparePropertys
 * names the header and entry fields that validate reads. Unlike message-only validators, almost
 * every failure throws KDBizException, which stops the whole batch at the first failing bill. Only
 * a non-blank message from AccountBankHelper.commitBeiValidate is added as a plain message, and it
 * skips the rest of that bill's checks. Per-organization application parameters are loaded at most
 * once per org for each validate call and reused for later bills of the same org.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 代发提交银企校验
 */
public class AgentPayBillCommitBEValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(PaymentBeiValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // Adds to the parent's field set so these properties are loaded on the bill entities
        // before validate runs.
        Set<String> selectors = super.preparePropertys();
        selectors.add("billstatus");//单据状态
        selectors.add("payamount");//付款总金额
        selectors.add("org");//付款组织
        selectors.add("payeracctbank");//付款银行账号
        selectors.add("settletype");//结算方式
        selectors.add("paymentchannel");//支付渠道
        selectors.add("entry");//分录
        selectors.add("iscrosspay");//跨境支付
        selectors.add("isencryption");//是否加密
        selectors.add("delegorg");//委托组织
        selectors.add("payeebanknumber");//收款联行号
        selectors.add("recprovince");//收款省份
        selectors.add("reccity");//收款城市
        selectors.add("e_remark");//付款用途
        selectors.add("e_encryptamount");//加密金额
        selectors.add("e_amount");//付款金额
        selectors.add("businesstype");//业务种类
        return selectors;
    }

    @Override
    public void validate() {
        AgentPayErrorCode agentPayErrorCode = new AgentPayErrorCode();
        //provincevalidate为true时不校验收款省份和城市
        Map<String,String> variables = this.getOption().getVariables();
        String provincevalidate = variables.get("provincevalidate");
        Boolean provinceBool = true;
        if(EmptyUtil.isNoEmpty(provincevalidate) && "true".equals(provincevalidate)){
            provinceBool = false;
        }

        // Cache of app parameters per org id, local to this call.
        Map<Long,Map<String,Object>> org_param =new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject info = dataEntity.getDataEntity();
            // The paying org must have finished initialization; the error names the org by its
            // localized name.
            if(!SystemStatusCtrolHelper.isInitEnable(info.getDynamicObject("org").getLong("id"))){
                throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
            }
            String billStatus = info.getString("billstatus");
            // Only bills whose status equals the audited value may be committed.
            if(!billStatus.equals(BillStatusEnum.AUDIT.getValue())){
                throw new KDBizException(agentPayErrorCode.STATUS_CANNOT_COMMITBE(), new Object[0]);
            }
            if (AgentPayBillHelper.isDelegAgent(info)) {
                throw new KDBizException(agentPayErrorCode.DELEG_AGENTPAY(), new Object[0]);
            }

            // Only a negative total is rejected: -0.01 throws, but 0 passes.
            if(info.getBigDecimal("payamount").compareTo(BigDecimal.ZERO)<0){
                throw new KDBizException(agentPayErrorCode.AMOUNT_MUST_MORETHANZERO(), new Object[0]);
            }
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            DynamicObject settleType = info.getDynamicObject("settletype");
            // An account-level problem is reported as a message, and the bill skips all remaining
            // checks, including the settle type, channel and entry checks.
            String msg = AccountBankHelper.commitBeiValidate(payerAcctBank.getLong("id"));
            if(StringUtils.isNotBlank(msg)){
                this.addMessage(dataEntity, msg);
                continue;
            }
            if(CasHelper.isEmpty(settleType)){
                throw new KDBizException(agentPayErrorCode.EMPTYSETTLETYEP_CANNOT_COMMITBE(), new Object[0]);
            }
            // The payment channel must be "bei", compared case-insensitively.
            if(!"bei".equalsIgnoreCase(info.getString("paymentchannel"))){
                throw new KDBizException(agentPayErrorCode.SETTLETYEP_MUSTSUPPORT_PAYTHROUGHBE(), new Object[0]);
            }
            if(null != payerAcctBank && AccountBankHelper.isClosed(payerAcctBank.getLong("id"))){
                throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。",
                        "PaymentErrorCode_47", "fi-cas-business", new Object[0]),payerAcctBank.getString("number")));
            }

            Boolean isCrossPay = info.getBoolean("iscrosspay");
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            // The app id comes from this validator's entity key, so it is the same for every bill
            // in the batch.
            String appIdName = EntityMetadataCache.getDataEntityType(this.entityKey).getAppId();
            String appId = AppMetadataCache.getAppInfo(appIdName).getId();
            String businessType = info.getString("businesstype");
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            // Province and city are required unless the settle type is DCEP. A DCEP bill still
            // needs them when its business type is WALLETESSAY.
            boolean isCheckDcep = !isDcep ||PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
            DynamicObject company = info.getDynamicObject("org");
            long orgId = company.getLong("id");
            Map<String,Object> params = org_param.get(orgId);
            if(params==null){
                // Loaded on first use for an org and stored, so later bills of the same org reuse
                // the map. "08" and the zero ids are passed as they stand.
                params = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam((Long)null, appId, "08", Long.valueOf(orgId), 0L, 0L));
                org_param.put(orgId,params);
            }
            // When parameter "cs125" is true, an empty payee bank number is allowed. The cast
            // unboxes the value, so the key must be present.
            boolean isNotCheckBeBankNumb = (boolean) params.get("cs125");
            // Errors pass i+1 as a 1-based row number, so the third row is reported as 3.
            for(int i = 0;i < entry.size();i++){
                DynamicObject row = entry.get(i);
                String bankNum = row.getString("payeebanknumber");
                // An empty or blank bank number fails only for non-cross-border bills, and only
                // when "cs125" is false.
                if((!isCrossPay && (bankNum == null || bankNum.trim().isEmpty()))&&!isNotCheckBeBankNumb){
                    throw new KDBizException(agentPayErrorCode.EMPTYBANKNUM_CANNOT_COMMITBE(), new Object[]{i+1});
                }
                if(!isCrossPay && provinceBool){
                    String province = row.getString("recprovince");
                    if(isCheckDcep && ( province == null || province.trim().isEmpty())){
                        throw new KDBizException(agentPayErrorCode.EMPTYPROVINCE_CANNOT_COMMITBE(), new Object[]{i+1});
                    }
                    String city = row.getString("reccity");
                    if(isCheckDcep && ( city == null || city.trim().isEmpty())){
                        throw new KDBizException(agentPayErrorCode.EMPTYCITY_CANNOT_COMMITBE(), new Object[]{i+1});
                    }
                }
                // Every row needs a non-blank remark, whether or not the payment is cross-border.
                String remark = row.getString("e_remark");
                if(remark == null || remark.trim().isEmpty()){
                    throw new KDBizException(agentPayErrorCode.EMPTYREMARK_CANNOT_COMMITBE(), new Object[]{i+1});
                }
            }

            // When this org parameter is on and a payer account exists, the account is checked
            // against the paying org, and any non-empty message is thrown.
            boolean tm018 =SystemParameterHelper.isBizBillCommitBe(params);
            if (tm018 && payerAcctBank != null) {
                DynamicObject payOrg = info.getDynamicObject("org");
                String checkMsg = AccountBankHelper.checkAccount(payOrg, payerAcctBank);
                if (!EmptyUtil.isEmpty(checkMsg)) {
                    throw new KDBizException(checkMsg);
                }
            }
            // "isencryption" decides which entry field CheckUtils compares with the header's
            // "payamount".
            if (info.getBoolean("isencryption")) {
                //主表付款总金额=子分录加密付款金额
                CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_encryptamount");
            } else {
                //主表付款总金额=子分录付款金额
                CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_amount");
            }

        }
    }
}
