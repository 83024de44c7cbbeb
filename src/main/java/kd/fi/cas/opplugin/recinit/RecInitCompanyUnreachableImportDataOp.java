/*
 * Turns imported company-level unreached rows, grouped by organization number, into
 * cas_bankstatement records and saves all kept records in one batch. The lookup maps in
 * SaveParameter resolve organization, bank account, currency and each organization's
 * reconciliation-init record. Each organization is kept or rejected as a whole. It is rejected,
 * with an error message, if it has no init record or if any of its rows has a business date on or
 * after the first day of its start period. The returned list holds the numbers of the kept
 * organizations.
 */
package kd.fi.cas.opplugin.recinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;

/**
 * 经营未达账导入操作
 */
public class RecInitCompanyUnreachableImportDataOp extends AbstractRecIniUnreachableImport {

    /**
     * Marks this import as the company kind of unreached data.
     */
    @Override
    protected String businessType() {
        return "company";
    }

    /**
     * Builds one statement per imported row into a single shared list and writes nothing until
     * every organization has been checked.
     */
    @Override
    protected List<String> saveData(SaveParameter saveParameter){
        Map<String, Object> unReachData = saveParameter.getUnReachData();
        Map<String, DynamicObject> numberRelateOrg = saveParameter.getNumberRelateOrg();
        Map<String, DynamicObject> numberRelateBank = saveParameter.getNumberRelateBank();
        Map<String, DynamicObject> numberRelateCurrency = saveParameter.getNumberRelateCurrency();
        Map<Long, DynamicObject> orgRelateRecInit = saveParameter.getOrgRelateRecInit();

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankstatement");
        List<DynamicObject> statementInfos = new ArrayList<>(COLLECTION_CAPACITY);
        List<String> successOrgNumber = new ArrayList<>(unReachData.size());

        for (Map.Entry<String, Object> data : unReachData.entrySet()) {
            String orgNumber = data.getKey();
            DynamicObject org = numberRelateOrg.get(orgNumber);
            // Every organization number in the data must have a match in numberRelateOrg, since
            // org is used here without a null check.
            long orgid = org.getLong("id");
            List<Map<String, Object>> entries = (List<Map<String, Object>>) data.getValue();
            Boolean isBreak = false;
            Boolean isAfterDay = false;
            // Remembers where this organization's statements begin in the shared list. For
            // example, if earlier organizations kept 3 rows, startIndex is 3, and a failure clears
            // only entries 3 onward.
            int startIndex = statementInfos.size();
            for (Map<String, Object> entry : entries) {
                String bankNumber = (String) entry.get("bankNumber");
                DynamicObject accountbank = numberRelateBank.get(bankNumber);
                String currencyNumber = (String) entry.get("currencyNumber");
                DynamicObject currency = numberRelateCurrency.get(currencyNumber);
                // The same init record is looked up for every row of the organization; null
                // rejects the whole organization at its first row.
                DynamicObject recInit = orgRelateRecInit.get(orgid);
                if (recInit == null) {
                    isBreak = true;
                    break;
                }
                DynamicObject recinitperiod = recInit.getDynamicObject("initperiod");
                DynamicObject startPeriod = PeriodHelper.getPeriodById(recinitperiod.getLong("id"));
                Date firstDay = startPeriod.getDate("begindate");
                Date bizDate = (Date) entry.get("bizdate");
                // 业务日期必须早于启用期间第一天
                if (bizDate.compareTo(firstDay) >= 0) {
                    // A date equal to the first day also fails, because compareTo then returns 0.
                    isAfterDay = true;
                    break;
                }
                String description = (String) entry.get("description");
                // Missing amounts become zero so the sign checks below never see null.
                BigDecimal debitAmount = entry.get("debitamount")==null?BigDecimal.ZERO:(BigDecimal) entry.get("debitamount");
                BigDecimal creditAmount =entry.get("creditamount")==null?BigDecimal.ZERO:(BigDecimal) entry.get("creditamount");
                DynamicObject statementInfo = new DynamicObject(entityType);
                DynamicObjectHelper.setValue(statementInfo, "org", org);
                DynamicObjectHelper.setValue(statementInfo, "isbank", "1");
                DynamicObjectHelper.setValue(statementInfo, "source", "4");
                DynamicObjectHelper.setValue(statementInfo, "accountbank", accountbank);
                DynamicObjectHelper.setValue(statementInfo, "currency", currency);
                DynamicObjectHelper.setValue(statementInfo, "bizdate", bizDate);
                DynamicObjectHelper.setValue(statementInfo, "description", description);
                // Only a positive amount sets a side. Debit 100 with credit 0 gives debitamount
                // 100, creditamount 0.00 and direction 1. If both are positive, the credit block
                // runs last and leaves debit 0.00 with direction 2. If neither is positive, the
                // amounts and direction stay unset.
                if (debitAmount.compareTo(new BigDecimal("0")) > 0) {
                    DynamicObjectHelper.setValue(statementInfo, "debitamount", debitAmount);
                    DynamicObjectHelper.setValue(statementInfo, "creditamount", new BigDecimal("0.00"));
                    DynamicObjectHelper.setValue(statementInfo, "direction", "1");
                }
                if (creditAmount.compareTo(new BigDecimal("0")) > 0) {
                    DynamicObjectHelper.setValue(statementInfo, "creditamount", creditAmount);
                    DynamicObjectHelper.setValue(statementInfo, "debitamount", new BigDecimal("0.00"));
                    DynamicObjectHelper.setValue(statementInfo, "direction", "2");
                }
                // No posting period, but tied to the init period. RecInitFinishInitOp selects
                // records by recinitperiod when voiding initial data.
                DynamicObjectHelper.setValue(statementInfo, "period", null);
                DynamicObjectHelper.setValue(statementInfo, "recinitperiod", recinitperiod);
                // "0" keeps the record valid; RecInitFinishInitOp writes "1" to void it.
                DynamicObjectHelper.setValue(statementInfo, "isvalid", "0");
                statementInfos.add(statementInfo);
            }
            if (isBreak) {
                String message = String.format(ResManager.loadKDString("组织编码：“%1$s”已经结束初始化或未配置初始化。","RecInitCompanyUnreachableImportDataOp_01","fi-cas-opplugin",new Object[0]), orgNumber);
                addErrMessage(message);
            }
            if (isAfterDay) {
                String message = String.format(ResManager.loadKDString("组织编码：“%1$s”业务日期必须小于启用期间第一天。","RecInitCompanyUnreachableImportDataOp_02","fi-cas-opplugin",new Object[0]), orgNumber);
                addErrMessage(message);
            }
            // Rows already added for the failing organization are removed, so earlier rows of a
            // later-rejected organization are never saved.
            if (isBreak || isAfterDay) {
                statementInfos.subList(startIndex, statementInfos.size()).clear();
                continue;
            }
            successOrgNumber.add(orgNumber);
        }
        // The save runs once for all organizations, even when every organization was rejected and
        // the array is empty.
        SaveServiceHelper.save(entityType, statementInfos.toArray(new Object[0]));
        return successOrgNumber;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return  super.save(rowdatas, logger);
    }

}
