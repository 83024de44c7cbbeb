/*
 * Validates the payee data on the "cas_payapplyentry" rows of each bill. It first fills blank
 * quotations on "cas_payinfo" rows with "0". A first pass over the rows collects three kinds of
 * row numbers: supplier or customer rows whose account number is not found among the payee's
 * internal org bank accounts, rows missing a payee name or account number, and rows of other payee
 * types with no payee chosen. A second pass looks up company-type rows that have only an account
 * number. Errors are then reported in a fixed order, and each report skips the later ones for that
 * bill.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class QuotationEntryOpValidator extends AbstractValidator {

    @Override
    public void validate() {


        Map<String, String> variables = this.getOption().getVariables();
        // Import mode holds only when importtag_of_datasource is exactly "true".
        boolean isImport = variables.containsKey("importtag_of_datasource") && "true".equals(variables.get("importtag_of_datasource"));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection infos = info.getDynamicObjectCollection("cas_payinfo");
            // This write happens before any check and is done even when the bill later fails.
            infos.forEach(dynamicObject -> {
                String quotation = dynamicObject.getString("entry_quotation");
                if (StringUtils.isEmpty(quotation)) {
                    dynamicObject.set("entry_quotation", "0");
                }
            });

            DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            // 被动付款不进入校验
            DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
            // Only payment identify type "0" counts as an active payment. A missing payment
            // identify counts as not active.
            Boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify) && "0".equals(paymentIdentify.getString("type"));

            List<String> checkBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            List<String> checkPayeeErrorRows = new ArrayList<>(payApplyEntry.size());
            List<String> checkErrorRows = new ArrayList<>(payApplyEntry.size());
            // The set removes rows found in both lists. A HashSet does not keep row order, so the
            // joined numbers in its message may be unordered.
            Set<String> checkPayeeSelectErrorRows = new HashSet<>(payApplyEntry.size());
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                fillByPayeeType(checkBankNumErrorRows, info, rowIndex);
                if (EmptyUtil.isEmpty(payApplyEntry.get(rowIndex).get("e_payeename")) ||
                        EmptyUtil.isEmpty(payApplyEntry.get(rowIndex).get("e_payeeaccbanknum"))) {
                    // Row numbers are stored 1-based as strings, for example index 0 becomes "1".
                    checkErrorRows.add(String.valueOf(rowIndex + 1));
                }
                // Supplier, customer or unset payee types reach the last test, so they are flagged
                // when no payee record is chosen.
                if (!(isOther(info, rowIndex)) &&
                        !(isEmployee(info, rowIndex)) &&
                        !(isCompany(info, rowIndex)) &&
                        EmptyUtil.isEmpty(payApplyEntry.get(rowIndex).get("e_payee"))) {
                    checkPayeeErrorRows.add(String.valueOf(rowIndex + 1));
                }

            }
            checkPayeeSelectErrorRows.addAll(checkBankNumErrorRows);
            checkPayeeSelectErrorRows.addAll(checkPayeeErrorRows);

            // i counts account lookup errors. flag becomes 1 once any company row's account
            // resolves to exactly one org.
            int i = 0;
            int flag = 0;
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                String ePayeeName = payApplyEntry.get(rowIndex).getString("e_payeename");
                String ePayeeAccBankNum = payApplyEntry.get(rowIndex).getString("e_payeeaccbanknum");
                // Only company-type rows with a blank payee name but a filled account number are
                // looked up.
                if (isCompany(info, rowIndex) && EmptyUtil.isBlank(ePayeeName) && EmptyUtil.isNotBlank(ePayeeAccBankNum)) {
                    QFilter qFilter = new QFilter("bankaccountnumber", "=", ePayeeAccBankNum);
                    DynamicObject acc = BusinessDataServiceHelper.loadSingle("am_accountbank", "id,company", new QFilter[]{qFilter});
                    if (acc != null) {
                        Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                        // An account usable by two orgs, or by none, gives this error, because no
                        // single org can be chosen.
                        if (ids.size() != 1) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：所选账户分配给多家组织使用，无法找到唯一资金组织赋值到收款人。请先选择收款人后再填写收款账号。", "PayApplyEdit_21", "fi-cas-formplugin", new Object[0]),rowIndex + 1));
                            i++;
                        } else {
                            flag = 1;
                        }
                    } else {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：收款账号未匹配到银行账户基础资料，请通过选择方式填写或者修改手工填写的收款账号。", "PayApplyEdit_22", "fi-cas-formplugin", new Object[0]),rowIndex + 1));
                        i++;
                    }
                }
            }

            // Any lookup error ends the checks for this bill, so the later messages are not added.
            if (i > 0) {
                continue;
            }
            // 当付款标识=主动付款，申请明细的收款人,收款账号为空时，校验提示
            if (!checkErrorRows.isEmpty() && isPositivePay && !isImport && flag == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当付款标识=主动付款时，申请明细第%s行“收款人”、“收款账号”不可为空。", "PayApplyEdit_17", "fi-cas-formplugin", new Object[0]), String.join(",", checkErrorRows)));
                continue;
            }
            String valueSource;
            DynamicObject payOrg = info.getDynamicObject("payorg");
            // With no pay org, valueSource is "2", so the must-select message below cannot fire.
            if (payOrg == null) {
                valueSource = "2";
            } else {
                valueSource = SystemParameterHelper.getParameterString(payOrg.getLong("id"), "cs126");
            }
            // This message fires only when the cs126 parameter of the pay org is "1" and no row
            // lacks a name or account number.
            if (checkErrorRows.isEmpty() && !checkPayeeSelectErrorRows.isEmpty() && "1".equals(valueSource) && !isImport) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("申请明细第%s行收款人类型为供应商（内部业务单元不为空）、客户（内部业务单元不为空）时，收款人&收款账号需通过选择方式填写。", "PayApplyEdit_15", "fi-cas-formplugin", new Object[0]), String.join(",", checkPayeeSelectErrorRows)));
                continue;
            }
        }
    }


    /**
     * 根据收款人类型校验收款账号
     *
     * @param info
     */
    private void fillByPayeeType(List<String> errorRows, DynamicObject info, int rowIndex) {
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");

        // Only supplier and customer rows with a chosen payee are checked, and only when
        // BaseDataHelper.getInternalOrg returns an org for that payee.
        if (isSupplier(info, rowIndex)
                || isCustomer(info, rowIndex)
        ) {
            DynamicObject ePayee = payApplyEntry.get(rowIndex).getDynamicObject("e_payee");
            if(ePayee!=null){
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("payorg"), ePayee);
                if (internalOrg != null) {
                    checkPayeeAccBank(errorRows, info, rowIndex, internalOrg);
                }
            }
        }

    }

    private void checkPayeeAccBank(List<String> errorRows, DynamicObject info, int rowIndex, DynamicObject internalOrg) {
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        // Finds the bank accounts usable by the internal org whose number equals the row's account
        // number.
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", (Long) internalOrg.getPkValue());
        QFilter bankNumberFilter = new QFilter("bankaccountnumber", "=",
                payApplyEntry.get(rowIndex).get("e_payeeaccbanknum"));
        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, bank.bebank", new QFilter[]{useOrgFilter, bankNumberFilter});

        // If no account matches and the pay org is not internal, the row is flagged only when the
        // internal org has any usable bank accounts at all. If the pay org is internal, the row is
        // always flagged.
        if (bankAccounts == null || bankAccounts.length == 0) {
            if (!BaseDataHelper.isInternalOrg(info.getDynamicObject("payorg"))) {
                if(QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{useOrgFilter})){
                    errorRows.add(String.valueOf(rowIndex + 1));
                }
            } else {
                errorRows.add(String.valueOf(rowIndex + 1));
            }
        }
    }

    /**
     * 收款人类型是供应商
     */
    private boolean isSupplier(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.SUPPLIER, info, rowIndex);
    }

    /**
     * 收款人类型是客户
     */
    private boolean isCustomer(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.CUSTOMER, info, rowIndex);
    }


    /**
     * 收款人类型是内部组织
     */
    private boolean isCompany(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.COMPANY, info, rowIndex);
    }

    /**
     * 收款人类型是员工
     */
    private boolean isEmployee(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.EMPLOYEE, info, rowIndex);
    }

    /**
     * 收款人类型是个人
     */
    private boolean isOther(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.OTHER, info, rowIndex);
    }

    private boolean isAimType(AsstActTypeEnum asstActType, DynamicObject info, int rowIndex) {
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        Object payeeType = payApplyEntry.get(rowIndex).get("e_payeetype");
        // Compares the enum value with e_payeetype using equals, so a null payee type matches no
        // type.
        return asstActType.getValue().equals(payeeType);
    }
}
