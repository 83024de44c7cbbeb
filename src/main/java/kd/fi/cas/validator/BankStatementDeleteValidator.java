/*
 * Checks bank statements before deletion. Each selected record is reloaded from cas_bankstatement
 * by its id. A record already ticked as reconciled is refused. Any other record must pass the
 * balance-adjustment check for its org, account, currency and business date. Every refusal is
 * wrapped with the record's trade reference number and reported at error level.
 */
package kd.fi.cas.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * 银行对账单删除校验
 *
 */
public class BankStatementDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        String errorMessage = "";
        for (int i = 0; i < datas.length; i++) {
            DynamicObject data = datas[i].getDataEntity();
            String selector = "id,ischeck,org,bizdate,tradenumber,accountbank,currency";
            // The statement is read back from storage with only the fields the checks and the
            // message need, rather than using the entity passed to the validator.
            DynamicObject bankStatement = QueryServiceHelper.queryOne("cas_bankstatement", selector, new QFilter[]{
                    new QFilter("id", "=", data.getLong("id"))
            });
            if (bankStatement.getBoolean("ischeck")) {
                this.addMessage(datas[i], bankStatement, ResManager.loadKDString(
                        "无法删除已勾对的银行对账单。",
                        "BankStatementDeleteValidator_0", "fi-cas-opplugin", new Object[0]));
            } else {
                Date bizDate = bankStatement.getDate("bizdate");
                Long orgId = bankStatement.getLong("org");
                // Both flags are false here, while the manual save validator passes true plus its
                // modify option. A non-empty result means deletion would break an existing balance
                // adjustment.
                errorMessage = AccountBankHelper.checkBalanceAdjustOfStatement(orgId, DynamicObjectHelper.getPk(bankStatement, "accountbank"), DynamicObjectHelper.getPk(bankStatement, "currency"), bizDate, false, false);
                if (!CasHelper.isEmpty(errorMessage)) {
                    this.addMessage(datas[i], bankStatement, errorMessage);
                }
            }
        }
    }

    /**
     * Wraps a reason in the localized template. For example, trade number T1 with reason X
     * produces "业务参考号 T1 的记录删除失败，原因是：X。".
     */
    private void addMessage(ExtendedDataEntity data, DynamicObject bankStatement, String message) {
        this.addMessage(data, String.format(ResManager.loadKDString("业务参考号 %1$s 的记录删除失败，原因是：%2$s。",
                "BankStatementDeleteValidator_2", "fi-cas-opplugin", new Object[0]),
                bankStatement.getString("tradenumber"), message), ErrorLevel.Error);
    }
}
