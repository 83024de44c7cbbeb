/*
 * Checks bills before an agent payment runs, and adds an error message to each bill that may not
 * be paid yet. validate first scans the whole batch once to collect organisation ids and payer
 * bank account ids. It then fetches the init-enable flags and the account-closed flags in two
 * batch lookups. Next it checks each bill in a fixed order: audit status, payment channel,
 * organisation init status, delegation, closed account, header amount against the sum of the entry
 * amounts, and finally write-back validation. The static checkAmtEqualEAmt is public and may be
 * called from elsewhere.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 付款校验
 */
public class AgentPayValidator extends AbstractValidator {

    protected static final Log log = LogFactory.getLog(AgentPayValidator.class);

    /**
     * Map keys that getNeedQueryDatas uses to separate the payer bank account ids from the
     * organisation ids.
     */
    private static final String KEY_ACCOUNTBANK = "accountbank";

    private static final String KEY_PAYER = "payer";

    @Override
    public void validate() {
        // The ids are gathered first so that the closed and init-enable statuses are each fetched
        // once for the whole batch, not once per bill.
        Map<String, Set<Long>> needQueryDatas = getNeedQueryDatas(dataEntities);
        Map<Long, Boolean> isClosedBatch = getisClosed(needQueryDatas.get(KEY_ACCOUNTBANK));
        Map<Long, Boolean> isEnableBatch = SystemStatusCtrolHelper.isInitEnable(needQueryDatas.get(KEY_PAYER));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // A bill that is not audited gets only this message; continue skips every later check
            // for it.
            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核状态的单据允许付款。", "AgentPayErrorCode_6", "fi-cas-business", new Object[0]));
                continue;
            }
            if ("bei".equals(info.getString("paymentchannel"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道为银企互联，请提交银企进行付款。", "PaymentErrorCode_53", "fi-cas-business", new Object[0]));
            }
            // The lookup is keyed by the bill's org id. A null result, meaning the org has no
            // entry, lets the bill pass, and only an explicit false stops it.
            Boolean isEnable = isEnableBatch.get(info.getDynamicObject("org").getLong("id"));
            if (isEnable != null && !isEnable) {
                this.addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
                continue;
            }
            if (AgentPayBillHelper.isDelegAgent(info)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已委托其他组织付款，由受理方完成付款。", "AgentPayErrorCode_31", "fi-cas-business", new Object[0]));
                continue;
            }
            DynamicObject accountBank = info.getDynamicObject("payeracctbank");
            Boolean isClosed = null;
            if(null != accountBank){
                // If the account id has no entry in the batch result, isClosed stays null and the
                // account is treated as open.
                isClosed = (isClosedBatch == null ? Boolean.valueOf(false) : isClosedBatch.get(accountBank.getLong("id")));
            }
            if (null != accountBank && isClosed != null && isClosed.booleanValue()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), new Object[]{accountBank.getString("number")}));
                continue;
            }
            // Encrypted bills are compared against the encrypted entry field, which
            // checkAmtEqualEAmt decodes before adding it up. Plain bills are compared against the
            // numeric entry amount.
            if (info.getBoolean("isencryption")) {
                String message = checkAmtEqualEAmt(dataEntity, "payamount", "e_encryptamount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                    continue;
                }
            } else {
                String message = checkAmtEqualEAmt(dataEntity, "payamount", "e_amount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                    continue;
                }
            }
            try {
                // Runs only for bills that passed every check above that ends with continue. Any
                // exception, including a runtime one, is turned into an error message using the
                // exception's text.
                WriteBackValidateHelper.writeBackValidate(info, WriteBackOperateEnum.PAYVALIDATE, AgentWriteBackConsumer.class);
            } catch (Exception e) {
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }

    /**
     * Sums the named entry field over the "entry" collection and compares the total with the named
     * header field. It returns null when they match and a localized message when they do not. If
     * there are no entry rows, the sum is zero, so the header amount must also be zero.
     */
    public static String checkAmtEqualEAmt(ExtendedDataEntity dataEntity, String amount, String e_amount) {
        DynamicObject billObject = dataEntity.getDataEntity();
        BigDecimal e_amountSum = BigDecimal.ZERO;
        // Entries are decoded from their string form only for an encrypted bill of type
        // cas_agentpaybill. Every other bill reads the field directly as a BigDecimal.
        if ("cas_agentpaybill".equals(billObject.getDataEntityType().getName()) && billObject.getBoolean("isencryption")) {
            e_amountSum = billObject.getDynamicObjectCollection("entry").stream().map(v -> AgentPayBillHelper.decodeAmount(v.getString(e_amount)))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            e_amountSum = billObject.getDynamicObjectCollection("entry").stream().map(v -> v.getBigDecimal(e_amount))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // compareTo ignores scale, so a header of 100.00 and entries of 60 and 40.0 count as
        // equal.
        if (e_amountSum.compareTo(billObject.getBigDecimal(amount)) != 0) {
            return ResManager.loadKDString("付款金额与明细分录中金额之和不一致，请检查修改后再提交。", "CheckUtils_8", "fi-cas-common", new Object[0]);
        }
        return null;
    }

    /**
     * Builds both id sets in one pass over the batch. A bill whose payer account is null adds its
     * org id but no account id.
     */
    private Map<String, Set<Long>> getNeedQueryDatas(ExtendedDataEntity[] dataEntities) {
        Map<String, Set<Long>> returns = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Keys are created only inside the loop, so an empty batch yields a map with neither
            // key, and the later get calls return null.
            Set<Long> orgs = returns.computeIfAbsent(KEY_PAYER, k -> new HashSet<>(dataEntities.length));
            orgs.add(info.getDynamicObject("org").getLong("id"));
            Set<Long> accounts = returns.computeIfAbsent(KEY_ACCOUNTBANK, k -> new HashSet<>(dataEntities.length));
            DynamicObject accountBank = info.getDynamicObject("payeracctbank");
            if(null != accountBank){
                accounts.add(accountBank.getLong("id"));
            }
        }
        return returns;
    }

    private Map<Long, Boolean> getisClosed(Set<Long> accounts) {
        // An empty or null id set returns an empty map without calling AccountBankHelper, so every
        // account then counts as open.
        return accounts == null || accounts.size() == 0 ? new HashMap<>() : AccountBankHelper.isBatchClosed(accounts);
    }
}
