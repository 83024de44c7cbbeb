/*
 * Imports opening unreconciled items for bank reconciliation. save groups the import rows by
 * organization number and resolves organization, bank account and currency numbers with one batch
 * load each. It also finds each organization's reconciliation init records that are not yet
 * finished. Rows of unknown organizations are dropped with an error, and the collected
 * SaveParameter goes to the subclass's saveData. The call succeeds only if no error message was
 * collected, including the messages subclasses add through addErrMessage while saveData runs.
 */
package kd.fi.cas.opplugin.recinit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期初未达账导入：每行一笔未达账（org、bankaccount、currency 按编码，bizdate、description、debitamount、creditamount），
 * 按组织归集后由子类生成对应的期初未达单据；只导入到未结束对账初始化的组织
 */
public abstract class AbstractRecIniUnreachableImport extends BatchImportPlugin {
    protected static final int COLLECTION_CAPACITY = 16;
    /**
     * Gathers messages from save and from subclasses; a single entry makes save report failure.
     */
    private final List<String> errMessages = new ArrayList<>();

    /** 未达账类型：company 企业未达（银行已记企业未记）、bank 银行未达 */
    protected abstract String businessType();

    /** 生成未达单据，返回成功的组织编码 */
    protected abstract List<String> saveData(SaveParameter saveParameter);

    protected void addErrMessage(String message) {
        errMessages.add(message);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        SaveParameter parameter = new SaveParameter();
        Set<String> banks = new HashSet<>();
        Set<String> currencies = new HashSet<>();
        for (ImportBillData row : rowdatas) {
            JSONObject data = row.getData();
            // Each row must carry org, bankaccount and currency objects; if one is absent,
            // getJSONObject returns null and the following getString throws.
            String orgNumber = data.getJSONObject("org").getString("number");
            Map<String, Object> entry = new HashMap<>(8);
            entry.put("bankNumber", data.getJSONObject("bankaccount").getString("number"));
            entry.put("currencyNumber", data.getJSONObject("currency").getString("number"));
            entry.put("bizdate", data.getDate("bizdate"));
            entry.put("description", data.getString("description"));
            entry.put("debitamount", data.getBigDecimal("debitamount"));
            entry.put("creditamount", data.getBigDecimal("creditamount"));
            ((List<Map<String, Object>>) parameter.unReachData.computeIfAbsent(orgNumber, k -> new ArrayList<>())).add(entry);
            // The sets drop repeats, so each bank or currency number is queried once.
            banks.add((String) entry.get("bankNumber"));
            currencies.add((String) entry.get("currencyNumber"));
        }
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", "in", parameter.unReachData.keySet())})) {
            // Numbers not found are simply absent from these maps; only unknown organizations are
            // reported here, and unknown bank accounts or currencies are left to the subclass.
            parameter.numberRelateOrg.put(org.getString("number"), org);
        }
        for (DynamicObject bank : BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber",
                new QFilter[]{new QFilter("bankaccountnumber", "in", banks)})) {
            parameter.numberRelateBank.put(bank.getString("bankaccountnumber"), bank);
        }
        for (DynamicObject currency : BusinessDataServiceHelper.load("bd_currency", "id,number",
                new QFilter[]{new QFilter("number", "in", currencies)})) {
            parameter.numberRelateCurrency.put(currency.getString("number"), currency);
        }
        List<Long> orgIds = new ArrayList<>();
        parameter.numberRelateOrg.values().forEach(org -> orgIds.add(org.getLong("id")));
        // Only init records whose isfinishinit is not "1" are loaded, so an organization with a
        // finished or missing init has no entry in orgRelateRecInit.
        for (DynamicObject recInit : BusinessDataServiceHelper.load("cas_rec_init", "id,org,initperiod,isfinishinit",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("isfinishinit", "!=", "1")})) {
            // If an organization has several such records, the last one loaded wins.
            parameter.orgRelateRecInit.put(recInit.getDynamicObject("org").getLong("id"), recInit);
        }
        // Iterates over a copy of the keys so entries can be removed from unReachData inside the
        // loop.
        for (String orgNumber : new ArrayList<>(parameter.unReachData.keySet())) {
            if (!parameter.numberRelateOrg.containsKey(orgNumber)) {
                parameter.unReachData.remove(orgNumber);
                addErrMessage(String.format(ResManager.loadKDString("组织编码：“%s”不存在。", "AbstractRecIniUnreachableImport_0", "fi-cas-opplugin", new Object[0]), orgNumber));
            }
        }
        // saveData runs even after errors were found, but its success list is discarded whenever
        // any message exists.
        List<String> success = saveData(parameter);
        // Messages are joined with CRLF into one failure text.
        return errMessages.isEmpty() ? ApiResult.success(success) : ApiResult.fail(String.join("\r\n", errMessages));
    }

    /** 导入数据按组织归集后的参数 */
    public static class SaveParameter {
        /**
         * Org number to a list of row maps with keys bankNumber, currencyNumber, bizdate,
         * description, debitamount and creditamount.
         */
        private final Map<String, Object> unReachData = new HashMap<>();
        private final Map<String, DynamicObject> numberRelateOrg = new HashMap<>();
        private final Map<String, DynamicObject> numberRelateBank = new HashMap<>();
        private final Map<String, DynamicObject> numberRelateCurrency = new HashMap<>();
        /**
         * Keyed by organization id, not number.
         */
        private final Map<Long, DynamicObject> orgRelateRecInit = new HashMap<>();

        public Map<String, Object> getUnReachData() {
            return unReachData;
        }

        public Map<String, DynamicObject> getNumberRelateOrg() {
            return numberRelateOrg;
        }

        public Map<String, DynamicObject> getNumberRelateBank() {
            return numberRelateBank;
        }

        public Map<String, DynamicObject> getNumberRelateCurrency() {
            return numberRelateCurrency;
        }

        public Map<Long, DynamicObject> getOrgRelateRecInit() {
            return orgRelateRecInit;
        }
    }
}
