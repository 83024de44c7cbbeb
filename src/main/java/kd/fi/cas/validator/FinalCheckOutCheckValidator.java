/*
 * Validates period-end closing for each selected record. Records whose org needs the
 * balance-adjustment check must have finished initialization; the ids of those orgs are handed to
 * the injected `BalanceCalculateService`. For every account and currency row it computes, the
 * adjusted journal amount and adjusted statement amount must be equal. When the operation option
 * holds `closeCacheKey`, errors are written to a shared distributed cache keyed by org id.
 * Otherwise they are added as fatal messages, and a general ledger check follows for every record.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 期末结账校验
 */
public class FinalCheckOutCheckValidator extends AbstractValidator {
    /**
     * The cache is static and shared by all instances. Keys are org id strings, values are error
     * text or an empty string, and each entry is written with a timeout of 60.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("finalCheckOutRegion");
    private BalanceCalculateService balanceCalculateService;

    public FinalCheckOutCheckValidator(BalanceCalculateService service){
        balanceCalculateService = service;
    }
    private static final Log logger = LogFactory.getLog(FinalCheckOutCheckValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // The mode depends only on whether the `closeCacheKey` variable is present in the
        // operation options.
        boolean isClosePeriod = getOption().containsVariable("closeCacheKey");
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);
        Map<Long, DynamicObject> orgDyObjMap = new HashMap<>(dataEntities.length);
        //机构和单据映射
        Map<Long, ExtendedDataEntity> orgExDataMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finalCheckout = dataEntity.getDataEntity();
            Long orgId = finalCheckout.getDynamicObject("org").getLong("id");
            // Each org's entry is first reset to an empty string. Any error put later in this call
            // overwrites it, and a later error for the same org replaces an earlier one.
            cache.put(orgId + "", "", 60);
            // 是否需要校验余额调节表
            Boolean checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(finalCheckout, isClosePeriod);
            if (checkBalance) {
                // 判断是否做过初始化
                if (!FinalCheckOutHelper.getInstance().isFinishInit(finalCheckout, isClosePeriod)) {
                    String msg = ResManager.loadKDString("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。",
                            "FinalCheckOutCheckValidator_1",
                            "fi-cas-opplugin",
                            new Object[0]);
                    if (isClosePeriod) {
                        cache.put(orgId + "", msg, 60);
                    } else {
                        this.addMessage(dataEntity, msg, ErrorLevel.FatalError);
                    }

                } else {
                    // Only initialized orgs reach the balance service. The maps are keyed by org
                    // id, so two records for one org keep the last record.
                    orgIdList.add(orgId);
                    orgDyObjMap.put(orgId, finalCheckout);
                    orgExDataMap.put(orgId, dataEntity);
                }
            }
        }
        // The org list and the org-to-record map must be set before `calc`, which reads them.
        balanceCalculateService.setOrgList(orgIdList);
        balanceCalculateService.setOrgDynamic(orgDyObjMap);
        //计算余额调节表调整后的余额
        List<DynamicObject> adjustList = balanceCalculateService.calc();
        // 存在错误类信息时记录错误
        if (!balanceCalculateService.getErrorMsgs().isEmpty()) {
            for (Map.Entry<Long, List<String>> entry : balanceCalculateService.getErrorMsgs().entrySet()) {
                List<String> errorList = entry.getValue();
                long orgId = entry.getKey();
                String msg = errorList.stream().collect(Collectors.joining("\r\n"));
                if (isClosePeriod) {
                    cache.put(orgId + "", msg, 60);
                } else {
                    this.addMessage(orgExDataMap.get(orgId), msg, ErrorLevel.FatalError);
                }
            }
        } else {
            Set<Long> removeAdjustOrgIds = new HashSet<>(adjustList.size());
            for (int i = 0; i < adjustList.size(); i++) {
                BigDecimal adjustJournalAmt = adjustList.get(i).getBigDecimal("adjustjournalamt");
                BigDecimal adjustStatementAmt = adjustList.get(i).getBigDecimal("adjuststatementamt");
                Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
                // `compareTo` ignores scale, so this zero normalization only changes what is
                // logged; for example, 0.00 is logged as 0. The comparison result is the same
                // either way.
                if (adjustStatementAmt.compareTo(new BigDecimal("0")) == 0) {
                    adjustStatementAmt = new BigDecimal("0");
                }
                if (adjustJournalAmt.compareTo(new BigDecimal("0")) == 0) {
                    adjustJournalAmt = new BigDecimal("0");
                }
                logger.info("=======结账平不平：adjustJournalAmt：{}， adjustStatementAmt：{}", adjustJournalAmt, adjustStatementAmt);
                // The amounts must be equal after adjustment. For example, a journal amount of
                // 100.00 against a statement amount of 99.50 produces an error for this org.
                if (adjustJournalAmt.compareTo(adjustStatementAmt) != 0) {
                    String curMes = "";
                    Long bankAccountId = adjustList.get(i).getLong("bankaccount_id");
                    DynamicObject bankAccount = AccountBankHelper.getAccountBankById(bankAccountId);
                    Long currency = adjustList.get(i).getLong("currency_id");
                    DynamicObjectCollection currencyCol = bankAccount.getDynamicObjectCollection("currency");
                    // The currency name is found by matching `currency_id` against the account's
                    // currency entries. If no entry matches, the name stays empty in the message.
                    for (DynamicObject curentCur : currencyCol) {
                        Long currencyId = curentCur.getDynamicObject("fbasedataid").getLong("id");
                        if (currency.compareTo(currencyId) == 0) {
                            curMes = curentCur.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();

                        }
                    }
                    DynamicObject org = OrgHelper.getOrgById(orgId);
                    String msg = StringUtils.formatMessage(ResManager.loadKDString("组织：{0}、账户：{1}、币种：{2}对应的余额调节表调整后余额不平，不能结账。",
                            "FinalCheckOutCheckValidator_0",
                            "fi-cas-opplugin",
                            new Object[0]),
                            new Object[]{org.getString("name"),
                                    bankAccount.getString("bankaccountnumber"),
                                    curMes});
                    logger.info("=======日记账余额" + adjustJournalAmt + "---对账单" + adjustStatementAmt);
                    if (isClosePeriod) {
                        cache.put(orgId + "", msg, 60);
                    } else {
                        this.addMessage(orgExDataMap.get(orgId), msg, ErrorLevel.FatalError);
                    }
                    // One unbalanced row marks its whole org, so every adjust row of that org is
                    // then dropped from the list returned by `calc`.
                    removeAdjustOrgIds.add(orgId);
                }
            }
            removeAdjust(adjustList, removeAdjustOrgIds);
        }
        // The general ledger check runs only outside the close-cache mode. It runs for every
        // record, including records that already failed above.
        if (!isClosePeriod) {
            // 校验总账
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject finalcheckout = dataEntity.getDataEntity();
                long orgId = finalcheckout.getDynamicObject("org").getLong("id");
                DynamicObject period = finalcheckout.getDynamicObject("period");
                if (GLBusinessHelper.isCheckWithGl(orgId)) {
                    logger.info("gl check start");
                    GLBusinessHelper.checkWithGL(orgId, period.getLong("id"), Boolean.FALSE);
                }
            }
        }
    }

    /**
     * This removes from `adjustList`, in place, every row whose org id is in the given set. It
     * returns at once when the set is empty.
     */
    private void removeAdjust(List<DynamicObject> adjustList, Set<Long> removeAdjustOrgIds) {
        if(removeAdjustOrgIds.size() == 0){
            return;
        }
        Set<DynamicObject> removeAdjust = new HashSet<>(removeAdjustOrgIds.size());
        for (int i = 0; i < adjustList.size(); i++) {
            DynamicObject adjust = adjustList.get(i);
            Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
            if (removeAdjustOrgIds.contains(orgId)) {
                removeAdjust.add(adjust);
            }
        }
        if (removeAdjust.size() > 0) {
            adjustList.removeAll(removeAdjust);
        }
    }
}
