/*
 * Checks that the payee on each company-type application entry may use the receiving bank account
 * entered on it, and reports a numbered-row error when it may not. Entries of other payee types,
 * entries with a blank account number or name, and entries whose account number has no matching
 * account record are skipped. When the entry links a payee, that payee's id is checked; otherwise
 * the organizations whose name or short name equals the payee name are looked up, and at least one
 * of them must be allowed to use the account.
 */
package kd.fi.cas.validator.payapply;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;

public class PayApplyEntryValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Adds the entry collection and its payee fields to the properties loaded for validation.
        Set<String> propertys = super.preparePropertys();
        propertys.add("cas_payapplyentry");
        propertys.add("cas_payapplyentry.e_payee");
        propertys.add("cas_payapplyentry.e_payeetype");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("cas_payapplyentry");
            // index + 1 gives the 1-based row number used in the message.
            for (int index = 0; index < entryEntity.size(); index++) {
                DynamicObject entry = entryEntity.get(index);
                String accountNumber = entry.getString("e_payeeaccbanknum");
                // Only entries whose payee type equals the COMPANY value are checked.
                boolean bank = AsstActTypeEnum.COMPANY.getValue().equals(entry.get("e_payeetype"));
                String payeeName = entry.getString("e_payeename");
                if (!bank || StringUtils.isBlank(accountNumber) || StringUtils.isBlank(payeeName)) {
                    continue;
                }
                DynamicObject accountBanks = AccountBankHelper.getAccountByNumber(accountNumber);
                // Account numbers that match no account record are not reported by this validator.
                if (accountBanks == null) {
                    continue;
                }
                DynamicObject payee = entry.getDynamicObject("e_payee");
                if (payee != null) {
                    boolean canUseAccount = AccountBankHelper.canUseAccount(payee.getLong("id"), accountBanks.getLong("id"));
                    if (!canUseAccount) {
                        String errorMessage = ResManager.loadKDString("第%s行，收款人与收款账号不匹配，收款人没有该收款账号的使用权，请检查后修改", "PayApplyEntryValidator_4", "fi-cas-opplugin");
                        addErrorMessage(extendedDataEntity, String.format(errorMessage, index + 1));
                    }
                } else {
                    // Matches on either the full name or the short name, read through the cache.
                    QFilter filter = new QFilter("name", QCP.equals, payeeName);
                    filter.or("simplename", QCP.equals, payeeName);
                    Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[]{filter});
                    // For example, if two organizations share the payee name and only one may use
                    // the account, the entry passes; no match at all is also an error.
                    if (orgs.isEmpty() || orgs.values().stream().noneMatch(org -> AccountBankHelper.canUseAccount(org.getLong("id"), accountBanks.getLong("id")))) {
                        String errorMessage = ResManager.loadKDString("第%s行，收款人与收款账号不匹配，收款人没有该收款账号的使用权，请检查后修改", "PayApplyEntryValidator_4", "fi-cas-opplugin");
                        addErrorMessage(extendedDataEntity, String.format(errorMessage, index + 1));
                    }

                }

            }
        }
    }

}
