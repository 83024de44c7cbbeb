/*
 * Validates manually entered bank statements on save. Missing account and currency are reported
 * straight away. The entry rows are checked in sequence, and the first bad row found sets one
 * message for the bill. The row checks run in order: business date present, at least one amount
 * when any descriptive field is filled, the balance-adjustment check, and uniqueness of the bank
 * voucher number among saved statements.
 */
package kd.fi.cas.validator;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 银行对账单保存校验
 */
public class BankStatementManualSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String errorMessage = "";
        String balancErrorMessage = "";
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Reset for each bill so that a message from the previous bill is not reported again.
            errorMessage = "";
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = entryentitys.iterator();
            // A bill with no rows gets this message. Because the row loop then does nothing, the
            // message is reported after the loop.
            if (entryentitys.size() == 0) {
                errorMessage = ResManager.loadKDString("保存失败：分录未检测到数据录入。",
                        "BankStatementManualCommitValidator_8", "fi-cas-opplugin", new Object[0]);
            }
            Long org = DynamicObjectHelper.getPk(info, "org");
            Long accountbank = DynamicObjectHelper.getPk(info, "accountbank");
            // Missing account and currency are reported on their own, and the row checks below
            // still run.
            if (null == accountbank) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "请选择银行账户。",
                        "BankStatementManualCommitValidator_9", "fi-cas-opplugin", new Object[0]));
            }
            Long currency = DynamicObjectHelper.getPk(info, "currency");
            if (null == currency) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "请选择币种。",
                        "BankStatementManualCommitValidator_10", "fi-cas-opplugin", new Object[0]));
            }
            // The option is read as a string. Only the exact value "true" turns on modify mode for
            // the balance check.
            String isModify = this.getOption().getVariableValue("isModify");
            while (iterator.hasNext()) {
                DynamicObject entrydy = iterator.next();
                if (entrydy.getDate("bizdate") == null) {
                    // The two templates nest. For example, row seq 3 yields "保存失败，第3行：请填写日期信息。".
                    // Each break stops at the first bad row, so a bill reports at most one row
                    // error.
                    errorMessage = String.format(ResManager.loadKDString("保存失败，第%s",
                            "BankStatementManualCommitValidator_1", "fi-cas-opplugin", new Object[0]), String.format(ResManager.loadKDString("%s行：请填写日期信息。",
                            "BankStatementManualCommitValidator_6", "fi-cas-opplugin", new Object[0]), entrydy.get("seq")));
                    break;
                } else {
                    // A row is rejected only when both amounts are empty and some descriptive text
                    // is filled in. A row with no amounts and no text passes on to the balance
                    // check.
                    if (CasHelper.isEmpty(entrydy.getBigDecimal("debitamount")) && CasHelper.isEmpty(entrydy.getBigDecimal("creditamount"))
                            && (!CasHelper.isEmpty(entrydy.getString("description"))
                            || !CasHelper.isEmpty(entrydy.getString("oppunitname"))
                            || !CasHelper.isEmpty(entrydy.getString("oppbank"))
                            || !CasHelper.isEmpty(entrydy.getString("oppaccountnumber"))
                            || !CasHelper.isEmpty(entrydy.getString("settlementtype"))
                            || !CasHelper.isEmpty(entrydy.getString("settlementnumber"))
                            || !CasHelper.isEmpty(entrydy.getString("bankcheckflag"))
                            || !CasHelper.isEmpty(entrydy.getString("bankvouvherno"))
                            || !CasHelper.isEmpty(entrydy.getString("sequencenumber"))
                            || !CasHelper.isEmpty(entrydy.getString("cashier"))
                            || !CasHelper.isEmpty(entrydy.getString("tradenumber"))
                            || !CasHelper.isEmpty(entrydy.getString("vouchernumber")))) {
                        errorMessage = String.format(ResManager.loadKDString("保存失败，第%s",
                                "BankStatementManualCommitValidator_1", "fi-cas-opplugin", new Object[0]), String.format(ResManager.loadKDString("%s行：借方金额与贷方金额不能同时为空。",
                                "BankStatementManualCommitValidator_2", "fi-cas-opplugin", new Object[0]), entrydy.get("seq")));
                        break;
                    } else {
                        balancErrorMessage = AccountBankHelper.checkBalanceAdjustOfStatement(org,
                                accountbank, currency, entrydy.getDate("bizdate"), true, EmptyUtil.isNotEmpty(isModify) && "true".equals(isModify));
                        if (!CasHelper.isEmpty(balancErrorMessage)) {
                            errorMessage = String.format(ResManager.loadKDString("保存失败，第%s",
                                    "BankStatementManualCommitValidator_1", "fi-cas-opplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s行：%2$s",
                                    "BankStatementManualCommitValidator_4", "fi-cas-opplugin", new Object[0]), entrydy.get("seq"), balancErrorMessage));
                            break;
                        } else {
                            String bankVourherNo = entrydy.getString("bankvouvherno");
                            // Rows without a bank voucher number skip the uniqueness query.
                            if (!CasHelper.isNotEmpty(bankVourherNo)) {
                                continue;
                            }
                            QFilter qFilter = new QFilter("bankvouvherno", "=", bankVourherNo);
                            // The number is looked up across all saved cas_bankstatement records,
                            // regardless of org or account.
                            boolean exists = QueryServiceHelper.exists("cas_bankstatement", qFilter.toArray());
                            if (exists) {
                                errorMessage = String.format(ResManager.loadKDString("保存失败，第%1$s行：银行对账单明细流水号[%2$s]已存在，请检查数据。",
                                        "BankStatementManualCommitValidator_11", "fi-cas-opplugin", new Object[0]), entrydy.get("seq"), bankVourherNo);
                                break;
                            }
                        }
                    }
                }
            }
            if (!CasHelper.isEmpty(errorMessage)) {
                this.addErrorMessage(dataEntity, errorMessage);
            }
        }
    }
}
