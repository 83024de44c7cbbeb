/*
 * Decides whether each cash management initialization record may be anti-initialized, adding an
 * error and marking the validate result failed for each rule it breaks. Each record is reloaded in
 * full and must have its four setup references filled and its initialization finished. It must
 * have no reconciliation enablement or reconciliation initialization for its org, and its current
 * period must equal its start period. Finally, each bank account entry is checked against bank
 * journals and bank statements for rows with ischeck set. The earlier failures skip the rest of
 * the checks for that record, but the per-account check can add several errors.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @Description 现金管理初始化设置反初始化校验
 *
 */
public class CashMgtInitAntiInitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject cashMgtInit = extendedDataEntity.getDataEntity();

            // Reload the full cas_cashmgtinit record by id so that every field read below, such as
            // the org, the periods and the bank entries, is present whatever the incoming entity
            // carried.
            cashMgtInit = BusinessDataServiceHelper.loadSingle(Long.valueOf(cashMgtInit.getLong("id")), "cas_cashmgtinit");

            Boolean isFinish = cashMgtInit.getBoolean("isfinishinit");

            // All four setup references must be filled for the record to count as set up. If any
            // is missing, the else branch reports the org as not set up.
            if (cashMgtInit != null && cashMgtInit.getDynamicObject("standardcurrency") != null && cashMgtInit.getDynamicObject("periodtype") != null
                    && cashMgtInit.getDynamicObject("startperiod") != null && cashMgtInit.getDynamicObject("exratetable") != null) {
                // Anti-initialization only applies to a finished initialization. The continue
                // skips the remaining checks, so this record gets a single error.
                if (!isFinish) {// 如果未初始化，报错
                    String message = String.format(ResManager.loadKDString("组织：“%1$s”未进行初始化。", "CashMgtInitAntiInitValidator_7", "fi-cas-opplugin", new Object[0]),
                            cashMgtInit.getDynamicObject("org").getString("name"));
                    this.addErrorMessage(extendedDataEntity, message);
                    // Every error path both adds a message to the record and marks the whole
                    // validate result as failed.
                    getValidateResult().setSuccess(false);
                    continue;
                }

                long orgId = cashMgtInit.getDynamicObject("org").getLong("id");
                // Reconciliation enablement is looked up by org alone, while reconciliation
                // initialization is looked up by org and current period. A hit on either one
                // blocks the operation.
                DynamicObject casRecEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id", new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId))});
                DynamicObject casRecInit = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id", new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId))
                        .and(new QFilter("initperiod", "=", cashMgtInit.getDynamicObject("currentperiod").getPkValue()))});

                if (EmptyUtil.isNoEmpty(casRecEdc) || EmptyUtil.isNoEmpty(casRecInit)) {
                    String msg = ResManager.loadKDString("当前期间已启用对账或存在对账初始化，如需继续请先停用当前期间对账和对账初始化。",
                            "CashMgtInitAntiInitValidator_5", "fi-cas-opplugin", new Object[0]);
                    addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                    getValidateResult().setSuccess(false);
                    continue;
                }

                DynamicObject startPeriod = cashMgtInit.getDynamicObject("startperiod");
                DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");

                // Ids are compared as primitive longs. For example, a start period id of 101 and a
                // current period id of 102 fails here, because anti-initialization is allowed only
                // while the current period is still the start period.
                if (startPeriod.getLong("id") != currentPeriod.getLong("id")) {
                    String msg = ResManager.loadKDString("当前期间不等于启用期间，不能反初始化。", "CashMgtInitAntiInitValidator_4", "fi-cas-opplugin", new Object[0]);
                    addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                    getValidateResult().setSuccess(false);
                } else {// 校验初始化录入的银行账户是否存在已被勾兑的银行日记账和银行对账单
                    // 按组织过滤

                    QFilter qfilterOne = null;
                    QFilter qfilterTwo = null;
                    QFilter qfilterThree = null;
                    // The org filter is shared by both queries for every bank entry, while the
                    // account and currency filters are rebuilt for each entry.
                    qfilterOne = new QFilter("org", "=", orgId);

                    DynamicObjectCollection entryBanks = cashMgtInit.getDynamicObjectCollection("entrybank");// 获取初始化设定的银行账户分录

                    long accountbankid;// 银行账户
                    long currencyid;// 币别
                    // The loop has no break or continue, so each bank entry that has matching rows
                    // adds its own error to the same record.
                    for (DynamicObject dyObj : entryBanks) {
                        accountbankid = dyObj.getDynamicObject("bank_accountbank").getLong("id");
                        qfilterTwo = new QFilter("accountbank", "=", accountbankid);

                        currencyid = dyObj.getDynamicObject("bank_currency").getLong("id");
                        qfilterThree = new QFilter("currency", "=", currencyid);

                        // Both queries keep only rows with period 0 and ischeck equal to "1"; the
                        // error text below calls such rows outstanding items that were already
                        // reconciled.
                        QFilter qfilterFour = new QFilter("period", "=", 0);
                        QFilter qfilterFive = new QFilter("ischeck", "=", "1");

                        // 如果有数据，报错
                        DynamicObjectCollection bankjournalCol = QueryServiceHelper.query("cas_bankjournal", "id,bookdate,bizdate,description,sourcebilltype,"
                                        + "sourcebillnumber,settlementtype,settlementnumber,debitamount,creditamount", new QFilter[]{qfilterOne, qfilterTwo, qfilterThree, qfilterFour, qfilterFive},
                                "bookdate");

                        DynamicObjectCollection bankstatementCol = QueryServiceHelper.query("cas_bankstatement", "id,bizdate,description,"
                                        + "settlementtype,settlementnumber,debitamount,creditamount", new QFilter[]{qfilterOne, qfilterTwo, qfilterThree, qfilterFour, qfilterFive},
                                "bizdate");

                        // Only whether rows exist matters here; the selected columns and the sort
                        // order do not change the outcome.
                        if (bankjournalCol != null && bankjournalCol.size() > 0 || bankstatementCol != null && bankstatementCol.size() > 0) {
                            String msg = StringUtils.formatMessage(ResManager.loadKDString("初始化录入的银行账户{0}{1}的未达账已被勾兑，不允许反初始化。", "CashMgtInitAntiInitValidator_2", "fi-cas-opplugin", new Object[0]),
                                    new Object[]{dyObj.getDynamicObject("bank_accountbank").getString("name"), dyObj.getDynamicObject("bank_currency").getString("name")});
                            addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                            getValidateResult().setSuccess(false);
                        }
                    }

                }
            } else {
                // Reached when the reloaded record lacks any of the four setup references; the org
                // name still has to be present to build the message.
                String message = String.format(ResManager.loadKDString("组织：“%1$s”未进行初始设置。", "CashMgtInitAntiInitValidator_6", "fi-cas-opplugin", new Object[0]),
                        cashMgtInit.getDynamicObject("org").getString("name"));
                this.addErrorMessage(extendedDataEntity, message);
                getValidateResult().setSuccess(false);
            }
        }
    }
}
