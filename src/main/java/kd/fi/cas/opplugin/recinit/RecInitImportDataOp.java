/*
 * Fills in each imported opening-balance row with the period, exchange-rate table and period type
 * from its organization's cash opening setup before the standard batch save runs. On imports that
 * are not "new", it also gives incoming bank entries the ids of matching entries on stored bills.
 * save rewrites the JSON rows in place through saveData and then hands the same list to the parent
 * save. saveData finds the organizations and their setups through InitCashHelper and writes a
 * small reference object into each row for every filled field. It then calls deleteEntry, which
 * depends on ImportAccount equality comparing currency and bank account number but not entry id.
 */
package kd.fi.cas.opplugin.recinit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.InitCashHelper;

/**
 * 收款期初数据导入，按组织的期初设置填充期初期间、汇率表、期间类型
 */
public class RecInitImportDataOp extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(RecInitImportDataOp.class);

    /**
     * Initial capacity for the reference maps built by addPeriod, addRateTable and addPeriodType,
     * each of which holds two keys.
     */
    private final static Integer COLLECTION_CAPACITY = 4;

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // This must come first because the rows are changed in place, and the parent save then
        // works on the changed JSON.
        saveData(rowdatas, logger);
        return super.save(rowdatas, logger);
    }

    /**
     * 在此方法中将所有的对象填充完整
     * @param rowdatas
     * @param logger
     */
    protected void saveData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 获取期初中包含的组织
        List<Long> orgIds = InitCashHelper.getOrgIds(rowdatas);
        // With no organization found, the rows reach super.save unchanged and only a warning is
        // logged.
        if (orgIds.size() == 0) {
            LOGGER.warn("RecInitImportDataOp： cannot fetch information of origin");
            return;
        }
        // The map is read below by organization number, and each value is itself a map from which
        // "current", "exratetable" and "type" are taken.
        Map<String, Object> cashInitMap = InitCashHelper.getCashInit(orgIds);
        if (cashInitMap.size() == 0) {
            LOGGER.warn("RecInitImportDataOp： cannot fetch information of cash");
            return;
        }
        // 用组织的期初设置填充期间、汇率表和期间类型
        for (ImportBillData data : rowdatas) {
            JSONObject jsonData = data.getData();
            // The org column arrives as a map, and its "number" entry selects that organization's
            // setup in cashInitMap.
            Map<String,String> org = (Map<String, String>) jsonData.get("org");
            String orgNum = org.get("number");
            Map<String, Object> cashInit = (Map<String, Object>) cashInitMap.get(orgNum);
            addPeriod(cashInit, jsonData);
            addRateTable(cashInit, jsonData);
            addPeriodType(cashInit, jsonData);
        }
        // 非新增导入时，按billno查询收款期初原单，将导入数据中同币别、同账号的分录id替换为原分录id
        Map<String, Object> option = ctx.getOption();
        Object importType = option.get("importtype");
        // The option is compared as text, and any value other than "new" starts entry-id matching.
        if(!StringUtils.equals("new",importType.toString())){
            deleteEntry(rowdatas);
        }

    }

    /**
     * Loads the stored bills whose billno appears in the import and gives each imported bank entry
     * the id of the stored entry with the same bank account number and currency. Unmatched entries
     * are left as imported. Example: stored bill B1 has entry 1001 for account 6222 in CNY, so an
     * imported B1 entry with 6222 and CNY gets id 1001, while one in USD keeps its own id.
     */
    private void deleteEntry(List<ImportBillData> rowdatas) {
        // 将分录的币别，账号都保存好，以便进行对比
        Set<String> recInitBillNos = new HashSet<>(rowdatas.size());
        for(ImportBillData data : rowdatas){
            JSONObject jsonData = data.getData();
            String billNo = jsonData.getString("billno");
            recInitBillNos.add(billNo);
        }
        QFilter qFilter = new QFilter("billno", "in", recInitBillNos);
        // Only entry ids and each entry's currency and bank account are read, since nothing else
        // is compared.
        DynamicObject[] recInits = BusinessDataServiceHelper.load("cas_rec_init", "id,billno,org,entrybank,entrybank.bank_currency,entrybank.bank_accountbank", new QFilter[]{qFilter});
        // Keyed by billno, so if several stored bills shared one billno their entries would fall
        // into a single set.
        Map<String, Set<ImportAccount>> billNoAccounts = new HashMap<>(recInits.length);
        for(DynamicObject recInit : recInits){

            String billNo = recInit.getString("billno");
            Set<ImportAccount> accounts = billNoAccounts.get(billNo);
            if (accounts == null) {
                accounts = new HashSet<>(16);
                billNoAccounts.put(billNo, accounts);
            }
            DynamicObjectCollection entrybank = recInit.getDynamicObjectCollection("entrybank");
            for (DynamicObject bank : entrybank) {
                DynamicObject currency = bank.getDynamicObject("bank_currency");
                String currencyNumber = currency.getString("number");
                DynamicObject accountBank = bank.getDynamicObject("bank_accountbank");
                String accountBankNumber = accountBank.getString("bankaccountnumber");
                // Because equality ignores the entry id, a later stored entry with the same
                // currency and account is not added, and the first one stays in the set.
                ImportAccount importAccount = new ImportAccount(bank.getLong("id"), currencyNumber, accountBankNumber);
                accounts.add(importAccount);
            }
        }
        for(ImportBillData data : rowdatas){
            JSONObject jsonData = data.getData();
            String billNo = jsonData.getString("billno");
            Set<ImportAccount> accounts = billNoAccounts.get(billNo);
            // Rows whose billno matches no stored bill keep their entries exactly as imported.
            if (accounts != null && accounts.size() > 0) {
                JSONArray entryBanks = jsonData.getJSONArray("entrybank");
                for (int i = 0; i < entryBanks.size(); i++) {
                    JSONObject bank = entryBanks.getJSONObject(i);
                    JSONObject bankCurrency = bank.getJSONObject("bank_currency");
                    String currencyNumber = bankCurrency.getString("number");
                    JSONObject bankAccount = bank.getJSONObject("bank_accountbank");
                    String bankNumber = bankAccount.getString("bankaccountnumber");
                    // The key has the form account_currency, for example "6222_CNY", and is
                    // compared with the same form built from each stored entry below.
                    String accountCurrency = bankNumber + "_" + currencyNumber;
                    // The two-argument constructor leaves entryId null, which still works for
                    // contains because equality uses only currency and account.
                    ImportAccount importAccount = new ImportAccount(currencyNumber, bankNumber);
                    if (accounts.contains(importAccount)) {
                        // contains only confirms that a match exists, so this scan finds the
                        // stored entry that carries the id and copies its id into the imported
                        // entry.
                        for (ImportAccount ia : accounts) {
                            String bankNum = ia.getBankNumber();
                            String currencyNum = ia.getCurrencyNumber();
                            String compareStr = bankNum + "_" + currencyNum;
                            if (accountCurrency.equals(compareStr)) {
                                bank.put("id", ia.getEntryId());
                            }
                        }
                    }
                }
            }
        }
    }

    private void addPeriod(Map<String, Object> cashInit, JSONObject jsonData) {
        // The setup's "current" period fills both initperiod and currentperiod, so an imported
        // bill starts with the two equal, and both keys share one map instance.
        DynamicObject periodDynamic = (DynamicObject) cashInit.get("current");

        Map<String, Object> newPeriodImport = new HashMap<>(COLLECTION_CAPACITY);
        newPeriodImport.put("importprop", "id");
        newPeriodImport.put("id", periodDynamic.getLong("id"));

        jsonData.remove("initperiod");
        jsonData.remove("currentperiod");
        jsonData.put("initperiod", newPeriodImport);
        jsonData.put("currentperiod", newPeriodImport);
    }

    private void addRateTable(Map<String, Object> cashInit, JSONObject jsonData) {
        // The exchange-rate table comes from the organization's setup and replaces any table given
        // in the row.
        DynamicObject exRateTableDynamic = (DynamicObject) cashInit.get("exratetable");

        Map<String, Object> newExRateTable = new HashMap<>(COLLECTION_CAPACITY);
        newExRateTable.put("importprop", "id");
        newExRateTable.put("id", exRateTableDynamic.getLong("id"));

        jsonData.remove("exratetable");
        jsonData.put("exratetable", newExRateTable);
    }

    private void addPeriodType(Map<String, Object> cashInit, JSONObject jsonData) {
        // The period type is taken from the setup's "type" entry and written as an id reference,
        // like the period and rate table.
        DynamicObject periodTypeDynamic = (DynamicObject) cashInit.get("type");

        Map<String, Object> newPeriodType = new HashMap<>(COLLECTION_CAPACITY);
        newPeriodType.put("importprop", "id");
        newPeriodType.put("id", periodTypeDynamic.getLong("id"));

        jsonData.remove("periodtype");
        jsonData.put("periodtype", newPeriodType);
    }

    /**
     * Pairs a stored entry id with its currency and bank account numbers. equals and hashCode
     * ignore entryId, so a key built without an id finds the stored entry in a HashSet.
     */
    static class ImportAccount {
        Long entryId;

        String currencyNumber;

        String bankNumber;

        public ImportAccount(Long entryId, String currencyNumber, String bankNumber) {
            this.entryId = entryId;
            this.currencyNumber = currencyNumber;
            this.bankNumber = bankNumber;
        }

        public ImportAccount(String currencyNumber, String bankNumber) {
            this.currencyNumber = currencyNumber;
            this.bankNumber = bankNumber;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public String getCurrencyNumber() {
            return currencyNumber;
        }

        public void setCurrencyNumber(String currencyNumber) {
            this.currencyNumber = currencyNumber;
        }

        public String getBankNumber() {
            return bankNumber;
        }

        public void setBankNumber(String bankNumber) {
            this.bankNumber = bankNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ImportAccount)) {
                return false;
            }
            ImportAccount that = (ImportAccount) o;
            return Objects.equals(currencyNumber, that.currencyNumber) && Objects.equals(bankNumber, that.bankNumber);
        }

        @Override
        public int hashCode() {
            return Objects.hash(currencyNumber, bankNumber);
        }
    }
}
