/*
 * Saves manually entered or imported bank statement rows as individual cas_bankstatement records,
 * within the operation transaction. When the "add" option variable lists earlier saved ids, those
 * records are deleted first, unless any of them is already checked, in which case the method stops
 * and leaves a message. Each entry row of the first bill is then converted into a statement: on a
 * modify save the existing record is loaded and overwritten, otherwise a new one is built with
 * bill number, period, sort number and validity against the account's closing period. The records
 * are saved in one transaction, and an audit of them is scheduled for when that transaction ends.
 * New ids and messages go back to the caller through the "key" and "msg" option variables.
 */
package kd.fi.cas.opplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.BankStatementManualSaveValidator;

import org.apache.commons.lang.StringUtils;

public class BankStatementManualSaveOP extends AbstractOperationServicePlugIn {

    /**
     * Periods already looked up, keyed by organisation id. The map lives as long as this plugin
     * instance, so repeated rows on similar dates avoid repeated period queries.
     */
    private Map<Long, List<DynamicObject>> periodCache = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // BankStatementManualSaveValidator is registered here, so it takes part in this
        // operation's validation.
        args.getValidators().add(new BankStatementManualSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // The "add" value is a comma-separated list of ids of statements saved earlier. A
        // non-numeric part makes Long.parseLong throw.
        String key = this.getOption().getVariableValue("add");
        // 如果是已保存的数据，再次保存，对原数据进行删除操作
        if(key != null){
            String[] keys = key.split(",");
            boolean isBlending = false;
            for(int i = 0; i < keys.length; i++){
                // ischeck = "1" marks a statement already matched in reconciliation. One such
                // record is enough to block the whole resave.
                QFilter filter = new QFilter("id", "=", Long.parseLong(keys[i])).and(new QFilter("ischeck", "=", "1"));
                boolean exists = QueryServiceHelper.exists("cas_bankstatement", new QFilter[]{filter});
                if(exists){
                    isBlending = true;
                    break;
                }
            }
            if(isBlending){
                this.getOption().setVariableValue("msg", ResManager.loadKDString("数据已被勾对。无法重复保存。","BankStatementManualSaveOP_0", "fi-cas-opplugin", new Object[0]));
                // "key" is cleared so the caller gets no ids back when the resave is refused.
                this.getOption().setVariableValue("key", null);
                return;
            }
            Long[] pkIds = new Long[keys.length];
            for(int i = 0; i < keys.length; i++){
                pkIds[i] = Long.parseLong(keys[i]);
            }
            // The delete is logged for the balance model before the records are removed.
            BalanceModelLogHelper.doBalanceModelLog(new HashSet<>(Arrays.asList(pkIds)),"cas_bankstatement", OperateType.DELETE);
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_bankstatement"), pkIds);
        }
        DynamicObject[] dynamicObjects = this.transformBill(args);
        List<String> result = this.saveAndDispose(dynamicObjects);
        // The new ids are joined with commas, in the same form as the incoming "add" value, so a
        // later save of the same data can replace them.
        this.getOption().setVariableValue("key", StringUtils.join(result,","));
        this.getOption().setVariableValue("msg", null);
        List<Object> objectList = new ArrayList(result);
        this.getOperationResult().setSuccessPkIds(objectList);
    }

    private DynamicObject[] transformBill(BeginOperationTransactionArgs args) {
        DynamicObject[] billEntities = args.getDataEntities();
        // 修改单据类型为银行对账单。
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankstatement");
        DynamicObjectCollection entryentitys = billEntities[0].getDynamicObjectCollection("entryentity");
        DynamicObject[] dataEntities = new DynamicObject[entryentitys.size()];
        // One bill number is generated for each entry of each bill, and they are consumed in order
        // through count.
        String[] genStringIds = DB.genStringIds("T_cas_BankStatement", billEntities.length * entryentitys.size());
        // 来源
        String source = this.getOption().getVariableValue("source");
        String isModify = this.getOption().getVariableValue("isModify");
        // On a modify save, each entry carries the id of the statement it edits. That statement is
        // loaded and updated in place rather than being created again.
        if(EmptyUtil.isNotEmpty(isModify) && "true".equals(isModify)){
            // 修改保存需要进行加载并更新内容
            Map<Long,DynamicObject> bankStatementMap = new HashMap<>(16);
            List<Long> bankStatementIds = entryentitys.stream().map(o -> o.getLong("bankstatementid")).collect(Collectors.toList());
            DynamicObject[] bankStatements = BusinessDataServiceHelper.load(bankStatementIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_bankstatement"));
            bankStatementMap = Arrays.stream(bankStatements).collect(Collectors.toMap(o -> o.getLong("id"),o -> o));
            for(int i = 0; i < entryentitys.size(); i++){
                DynamicObject entrydy = entryentitys.get(i);
                DynamicObject bankState = bankStatementMap.get(entrydy.getLong("bankstatementid"));
                // A modify save keeps the sort number the user entered. Period, validity and other
                // header fields are left as already stored.
                DynamicObjectHelper.setValue(bankState, "sortno", entrydy.getLong("sortno"));

                // 分录信息赋值。
                setEntryValues(entrydy, bankState);
                dataEntities[i] = bankState;
            }

        }else{
            // 导入与新增保存
            List<Long> sortNoList = entryentitys.stream().map(o -> o.getLong("sortno")).filter(c -> c != 0L).collect(Collectors.toList());
            // Sort numbers equal to 0 count as blank. needReSort is true only when every row is
            // blank.
            boolean needReSort = !(sortNoList.size() >= 1);
            // Blank and filled sort numbers must not be mixed. With 3 rows of which 2 are filled,
            // 0 < 2 < 3 holds and the import is rejected. With 0 or 3 filled rows it goes on.
            boolean checkFlag = sortNoList.size() > 0 && sortNoList.size() < entryentitys.size();
            if(checkFlag){
                String accountNumber = billEntities[0].getDynamicObject("accountbank").getString("bankaccountnumber");
                String currencyNumber = billEntities[0].getDynamicObject("currency").getString("number");
                String errMsg = String.format(ResManager.loadKDString("账户“%1$s”（%2$s）本次导入数据中只有部分填写了排序号，请全部填写排序号后再导入；也可以全部清空，系统将自动根据数据导入时间进行排序。",
                        "BankStatementManualSaveOP_2", "", new Object[0]), accountNumber,currencyNumber);
                throw new KDBizException(errMsg);
            }
            int count = 0;
            for (DynamicObject dynamicObject : billEntities){
                // 分录形式生成单据
                DynamicObject casRecEdc = this.recDecPeriod(dynamicObject);
                for(int i = 0; i < entryentitys.size(); i++){
                    DynamicObject entrydy = entryentitys.get(i);
                    DynamicObject bankState = new DynamicObject(entityType);
                    // 单据头赋值
                    // 组织
                    DynamicObjectHelper.setValue(bankState,"org", dynamicObject.get("org"));
                    // 单据编号
                    String number = genStringIds[count++];
                    DynamicObjectHelper.setValue(bankState,"billno", number);
                    // 银行账号
                    DynamicObjectHelper.setValue(bankState, "accountbank", dynamicObject.get("accountbank"));
                    // 币别
                    DynamicObjectHelper.setValue(bankState, "currency", dynamicObject.get("currency"));
                    // 会计期间
                    DynamicObject period = this.getPeriod(dynamicObject.getLong("org.id"), entrydy.getDate("bizdate"));
                    DynamicObjectHelper.setValue(bankState, "period", period);
                    // 结算方式
                    DynamicObjectHelper.setValue(bankState, "settlementtype", null);
                    // 排序号
                    Long sortNo = needReSort ? new Timestamp(System.currentTimeMillis()).getTime() * 100000 + count % 100000 : entrydy.getLong("sortno") ;
                    DynamicObjectHelper.setValue(bankState, "sortno", sortNo);
                    // 系统编号
                    DynamicObjectHelper.setValue(bankState, "vouchernumber", null);
                    // 业务类型
                    DynamicObjectHelper.setValue(bankState, "biztype", null);
                    // 未勾对
                    DynamicObjectHelper.setValue(bankState, "ischeck", 0);
                    // 新增来源,如果为空,默认为4
                    DynamicObjectHelper.setValue(bankState,"source", EmptyUtil.isEmpty(source) ? 4 : source);
                    // 原单id
                    DynamicObjectHelper.setValue(bankState, "sourcebillid", dynamicObject.get("id"));
                    DynamicObjectHelper.setValue(bankState, "createtime",  new  Date());

                    // 分录信息赋值。
                    setEntryValues(entrydy, bankState);
                    //赋值 交易时间(系统)  ,值为默认为选择的交易时间
                    DynamicObjectHelper.setValue(bankState, "transtime",EmptyUtil.isEmpty(entrydy.get("transtime"))?entrydy.get("bizdate"):entrydy.get("transtime"));

                    // 有效性判断。
                    this.setValid(bankState, dynamicObject, casRecEdc, entrydy);
                    dataEntities[i]=bankState;
                }

            }
        }

        return dataEntities;
    }

    /**
     * Copies the row's transaction fields onto the statement and sets billstatus to "B". Both the
     * modify and the new-record paths use it.
     */
    private void setEntryValues(DynamicObject entrydy, DynamicObject bankState) {
        // 状态
        DynamicObjectHelper.setValue(bankState, "billstatus", "B");
        // 交易日期
        DynamicObjectHelper.setValue(bankState, "bizdate", entrydy.get("bizdate"));
        // 摘要
        DynamicObjectHelper.setValue(bankState, "description", entrydy.get("description"));
        // 结算号
        DynamicObjectHelper.setValue(bankState, "settlementnumber", entrydy.get("settlementnumber"));
        // 借方发生额
        DynamicObjectHelper.setValue(bankState, "debitamount", entrydy.get("debitamount"));
        // 贷方发生额
        DynamicObjectHelper.setValue(bankState, "creditamount", entrydy.get("creditamount"));
        // 方向
        int direction = entrydy.getBigDecimal("debitamount").doubleValue() !=0 ?  1 : 2;
        DynamicObjectHelper.setValue(bankState, "direction", direction);
        // 余额
        DynamicObjectHelper.setValue(bankState, "balanceamt", entrydy.get("balanceamt"));
        // 交易号
        DynamicObjectHelper.setValue(bankState, "tradenumber", entrydy.get("tradenumber"));
        // 操作员
        DynamicObjectHelper.setValue(bankState, "cashier", entrydy.get("cashier"));
        // 对方单位
        DynamicObjectHelper.setValue(bankState, "oppunit", entrydy.get("oppunitname"));
        //对方账号
        DynamicObjectHelper.setValue(bankState, "oppaccountnumber", entrydy.get("oppaccountnumber"));
        //对方银行
        DynamicObjectHelper.setValue(bankState, "oppbank", entrydy.get("oppbank"));
        // 核对标志
        DynamicObjectHelper.setValue(bankState, "bankcheckflag", entrydy.get("bankcheckflag"));
        // 银行流水号
        DynamicObjectHelper.setValue(bankState, "bankvouvherno", entrydy.get("bankvouvherno"));
        // 银行流水明细号
        DynamicObjectHelper.setValue(bankState, "bankdetailno", entrydy.get("bankdetailno"));
        // 系统编号
        DynamicObjectHelper.setValue(bankState, "vouchernumber", entrydy.get("vouchernumber"));
        // 汇率日期
        DynamicObjectHelper.setValue(bankState, "ratesdate", entrydy.get("ratesdate"));
    }

    /**
     * 获取账户的银行关账期间。
     */
    private DynamicObject recDecPeriod(DynamicObject dynamicObject) {
        DynamicObject account = dynamicObject.getDynamicObject("accountbank");
        DynamicObject accountOrg = account.getDynamicObject("openorg");
        // 获取账户的银行关账期间。
        QFilter filterRecEdc = new QFilter("org","=", accountOrg.getPkValue());
        // The closing-period record is looked up by the account's opening organisation, not by the
        // statement's organisation.
        return BusinessDataServiceHelper.loadSingle("cas_rec_edc","id, recperiod, startperiod", new QFilter[]{filterRecEdc});
    }

    /**
     * 有效性判断。
     */
    private void setValid(DynamicObject bankState, DynamicObject dynamicObject, DynamicObject casRecEdc, DynamicObject entrydy){
        // Without a closing-period record there is nothing to compare against, so the row is
        // valid.
        if(EmptyUtil.isEmpty(casRecEdc)){
            DynamicObjectHelper.setValue(bankState, "isvalid", true);
            return;
        }
        DynamicObject period = this.getPeriod(dynamicObject.getLong("org.id"),entrydy.getDate("bizdate"));
        // A row whose period comes before the account's reconciliation period is stored as
        // invalid. A row in that period or a later one is valid.
        if(PeriodHelper.before(period, casRecEdc.getDynamicObject("recperiod"))){
            DynamicObjectHelper.setValue(bankState, "isvalid", false);
            return;
        }
        DynamicObjectHelper.setValue(bankState, "isvalid", true);
    }

    private List<String> saveAndDispose(DynamicObject[] bankStates) {
        // TX.required joins the current transaction or opens one. On any exception it is marked
        // for rollback and the exception is rethrown to the operation.
        try (TXHandle tx = TX.required()) {
            try {
                Object[] result = SaveServiceHelper.save(bankStates);
                // The add is logged for the balance model inside the same transaction as the save.
                BalanceModelLogHelper.doBalanceModelLog(bankStates, OperateType.ADD);
                List<String> savedPks = new ArrayList(result.length);

                for(int j = 0; j < result.length; ++j) {
                    DynamicObject obj = (DynamicObject)result[j];
                    savedPks.add(obj.getString("id"));
                }

                // 事务结束后异步执行对账单审核
                TX.addCommitListener(new CommitListener() {
                    public void onEnded(boolean rollbacked) {
                        ThreadPools.executeOnceIncludeRequestContext(ResManager.loadKDString("对账单电子归档", "BankStatementManualSaveOP_1", "fi-cas-opplugin", new Object[0]), () -> {
                            OperateServiceHelper.execOperateWithoutThrow("audit", "cas_bankstatement", savedPks.toArray(), OperateOption.create());
                        });
                    }
                });

                return savedPks;
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 利用缓存提高计算速度。
     */
    private DynamicObject getPeriod(Long orgId, Date bizDate){
        // Cached periods are scanned for one whose begin and end dates include bizDate, both ends
        // inclusive. Empty entries are skipped.
        List<DynamicObject> periodList = this.periodCache.get(orgId);
        if(periodList != null){
            for(DynamicObject period : periodList){
                if(EmptyUtil.isEmpty(period)){
                    continue;
                }
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                if(bizDate.compareTo(beginDate) >= 0 && bizDate.compareTo(endDate) <= 0){
                    return period;
                }
            }
        }
        // On a cache miss, the period is queried and appended to that organisation's list, even
        // when the result is empty, and then returned.
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
        if(periodList == null){
            periodList = new ArrayList<>();
            periodCache.put(orgId, periodList);
        }
        periodList.add(period);
        return period;
    }
}
