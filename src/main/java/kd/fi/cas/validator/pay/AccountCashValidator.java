/*
 * Checks, for each document, the cash account it refers to: the account must belong to the
 * document's org, must not be closed and must not be disabled. It first collects every referenced
 * cash account id across all documents. It then loads those accounts in one cached query with
 * their close status, enable flag and org, and checks each document against that shared map.
 * Subclasses supply the payer cash-account property and the three error texts, and the type passed
 * through ("normal" or "rec") picks payer or payee wording via getName. For cas_paybill the payee
 * cash account is also loaded, and it is checked when the business type is cash-out.
 */
package kd.fi.cas.validator.pay;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description：提交 -> 校验付款组织和现金账号组织一致，对于现金账号关闭状态，禁用状态进行强校验
 */
public abstract class AccountCashValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Assumes at least one entity and that every entity is of the same type as the first.
        String name = dataEntities[0].getDataEntity().getDataEntityType().getName();
        Set<Long> cashIds;
        // Appending ".id" reads the referenced account's id rather than the account object.
        String cashProp = this.getAccCashProp() + ".id";

        if ("cas_paybill".equals(name)) {
            cashIds = Arrays.stream(dataEntities).parallel().filter(e -> EmptyUtil.isNoEmpty(e.getDataEntity().getLong(cashProp)))
                    .map(e -> e.getDataEntity().getLong(cashProp)).collect(Collectors.toSet());
            // Payee cash ids are gathered for every pay bill whatever its business type, so the
            // one load also covers the cash-out check further down.
            Set<Long> recCashIds = Arrays.stream(dataEntities).parallel().filter(e -> EmptyUtil.isNoEmpty(e.getDataEntity().getLong("payeeacctcash")))
                    .map(e -> e.getDataEntity().getLong("payeeacctcash")).collect(Collectors.toSet());
            if (recCashIds.size() > 0) {
                cashIds.addAll(recCashIds);
            }
        } else {
            cashIds = Arrays.stream(dataEntities).parallel().filter(e -> EmptyUtil.isNoEmpty(e.getDataEntity().getLong(cashProp)))
                    .map(e -> e.getDataEntity().getLong(cashProp)).collect(Collectors.toSet());
        }
        // When no document references a cash account, nothing is queried and no error is added.
        if (cashIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", cashIds);
            // Keyed by account id; ids with no stored account are absent, and showErrorMessage
            // skips them.
            Map<Object, DynamicObject> cashMap = BusinessDataServiceHelper.loadFromCache("cas_accountcash", "id,closestatus,enable,org", qFilter.toArray());
            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject info = data.getDataEntity();
                // 校验付款现金账号和收款现金账号的组织一致性;
                showErrorMessage(data, info, cashProp, cashMap, "normal");
                if ("cas_paybill".equals(name)
                        && PayBusinessTypeEnum.CASHOUT.getValue().equals(info.getString("businesstype"))) {
                    showErrorMessage(data, info, "payeeacctcash", cashMap, "rec");
                }
            }
        }
    }

    /**
     * Looks up the account held in cashProp and runs three independent checks, so one account can
     * add up to three errors to the same document.
     */
    private void showErrorMessage(ExtendedDataEntity data, DynamicObject info, String cashProp, Map<Object, DynamicObject> cashMap, String type) {
        Long cashId = info.getLong(cashProp);
        // 现金账号不为空
        if (EmptyUtil.isNoEmpty(cashId) && cashMap.containsKey(cashId)) {
            DynamicObject caseInfo = cashMap.get(cashId);
            DynamicObject org = info.getDynamicObject("org");
            if (!org.getPkValue().equals(caseInfo.getDynamicObject("org").getPkValue())) {
                // 现金账号不属于单据组织，请修改
                this.addErrorMessage(data, showOrgErrorMessage(type));
            }
            if ("1".equals(caseInfo.getString("closestatus"))) {
                // 现金账号已销户，请修改账号
                this.addErrorMessage(data, showCloseStatusErrorMessage(type));
            }
            if ("0".equals(caseInfo.getString("enable"))) {
                // 现金账号已禁用，请修改账号
                this.addErrorMessage(data, showEnableErrorMessage(type));
            }
        }
    }

    /**
     * Property name of the payer cash account on the document; validate appends ".id" to it.
     */
    protected abstract String getAccCashProp();

    /**
     * type is "normal" for the payer account or "rec" for the payee account; the message builders
     * below take the same values.
     */
    protected abstract String showOrgErrorMessage(String type);

    protected abstract String showCloseStatusErrorMessage(String type);

    protected abstract String showEnableErrorMessage(String type);

    /**
     * 返回目标方名称
     *
     * @param type 目标方类型：收款和付款
     */
    protected String getName(String type) {
        // Payer wording is the default for every type other than "rec", including "normal".
        String name = ResManager.loadKDString("付款", "AccountCashValidator_0", "fi-cas-opplugin");
        if ("rec".equals(type)) {
            name = ResManager.loadKDString("收款", "AccountCashValidator_1", "fi-cas-opplugin");
        }
        return name;
    }
}
