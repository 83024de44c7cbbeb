/*
 * Adjusts cas_recpayrule records during their save and starts background matching afterwards. It
 * first asks the platform to load the entry fields used later. Before the transaction, it records
 * each rule's stored organizations and rule names in two maps keyed by primary key, trims
 * over-long entry texts, and clears stored values whose text inputs are blank. After the
 * transaction, a sync task and one matching task per rule go to the thread pool. Each task reads
 * the two maps by primary key and passes null when a map or key is absent.
 */
package kd.fi.cas.opplugin.recpayrule;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.recpayrule.IRecPayRuleService;
import kd.fi.cas.business.recpayrule.PersistenceInvocationHandler;
import kd.fi.cas.business.recpayrule.impl.RecPayRuleServiceImpl;
import kd.fi.cas.business.recpayrule.transfer.SaveMatchDataTransfer;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.init.MatchingRuleSynDataHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recpayrule.RecPayRuleSaveValidator;

public class RecPayRuleSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(RecPayRuleSaveOp.class);

    /**
     * Maps primary key to the entry organizations held before this save, filled in
     * beginOperationTransaction and read later by the matching tasks.
     */
    private Map<Object, Set<Object>> idOrgSetMap;

    /**
     * Maps primary key to the rule names held before this save, with the same lifecycle as
     * idOrgSetMap.
     */
    private Map<Object, Set<String>> oldRuleNameMap;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All properties of both entry collections are added, so the later steps can read them
        // from the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        fieldKeys.add("enable");
        fieldKeys.add("org_entry");
        fieldKeys.add("name");
        fieldKeys.add("e_datafilter_TAG");
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recpayrule", "org_entry"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recpayrule", "entryentity"));

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (EmptyUtil.isNoEmpty(dataEntities)) {
            // 查询修改前的组织和规则名称，不能取当前数据
            List<Object> recpayIdList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Only ids, entry rule names and entry organizations of the stored copies are loaded.
            DynamicObject[] recpayDBList = BusinessDataServiceHelper.load("cas_recpayrule", "id,entryentity.e_rulesname,org_entry.u_org", new QFilter[]{new QFilter("id", "in", recpayIdList)});
            if (!EmptyUtil.isEmpty(recpayDBList)) {
                // Rules for which the helper returns null are filtered out because
                // Collectors.toMap rejects null values, and on a repeated key the first value is
                // kept.
                idOrgSetMap = Arrays.stream(recpayDBList).filter(v -> RecPayRuleHelper.getEntryOrg(v) != null).collect(Collectors.toMap(DataEntityBase::getPkValue, RecPayRuleHelper::getEntryOrg, (e1, e2) -> e1));
                oldRuleNameMap = Arrays.stream(recpayDBList).filter(v -> RecPayRuleHelper.getEntryRuleName(v) != null).collect(Collectors.toMap(DataEntityBase::getPkValue, RecPayRuleHelper::getEntryRuleName, (e1, e2) -> e1));
            } else {
                // When none of the rules is found in the database, the incoming entities' own
                // organizations and names are recorded instead.
                idOrgSetMap = Arrays.stream(dataEntities).filter(v -> RecPayRuleHelper.getEntryOrg(v) != null).collect(Collectors.toMap(DataEntityBase::getPkValue, RecPayRuleHelper::getEntryOrg, (e1, e2) -> e1));
                oldRuleNameMap = Arrays.stream(dataEntities).filter(v -> RecPayRuleHelper.getEntryRuleName(v) != null).collect(Collectors.toMap(DataEntityBase::getPkValue, RecPayRuleHelper::getEntryRuleName, (e1, e2) -> e1));
            }
            for (DynamicObject dynamicObject : dataEntities) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
                    dynamicObjectCollection.forEach(dy -> {
                        // 通知方式字段超长时截断
                        String notifische = dy.getString("e_notifische");
                        if (EmptyUtil.isNotEmpty(notifische)) {
                            // A value longer than 1024 characters keeps only its first 1024, so a
                            // 1500-character value is cut by 476.
                            dy.set("e_notifische", notifische.length() > 1024 ? notifische.substring(0, 1024) : notifische);
                        }
                        // 短信模板超长时截断
                        String savenotifi = dy.getString("e_savenotifi_TAG");
                        if (EmptyUtil.isNotEmpty(savenotifi)) {
                            // The value is read from e_savenotifi_TAG but written to e_savenotifi,
                            // cut to at most 255 characters.
                            dy.set("e_savenotifi", savenotifi.length() > 255 ? savenotifi.substring(0, 255) : savenotifi);
                        }

                        //  付款方式 输入框_TAG
                        setPropertyValue(dy, "e_paymenttypestr", "e_paymenttype", 0);
                        // 主观方类型 输入框_TAG
                        setPropertyValue(dy,  "e_payeetypestr", "e_payeetype", "");
                        // 收款人 基础资料_TAG
                        setPropertyValue(dy, "e_recerstr", "e_recerid", 0);
                        // e_recerstr controls two fields: when it is blank, both e_recerid and
                        // e_recer are reset.
                        setPropertyValue(dy,"e_recerstr", "e_recer", "");
                        // 客观方类型_输入框_TAG  e_receivingtypestr
                        setPropertyValue(dy, "e_receivingtypestr", "e_receivingtype", 0);
                        //付款人主体类型 e_payertypestr
                        setPropertyValue(dy, "e_payertypestr", "e_payertype", "");
                        //付款人 e_payerstr
                        setPropertyValue(dy, "e_payerstr", "e_payerid", 0);
                        setPropertyValue(dy,  "e_payerstr", "e_payer", "");
                        // 资金业务事项 输入框_TAG
                        setPropertyValue(dy,"e_fundflowitemstr", "e_fundflowitem", 0);
                    });
                }
            }
        }
    }
     /**
      * A non-blank text leaves the stored field untouched. Example: a blank e_payerstr sets
      * e_payerid to 0.
      */
     private void setPropertyValue(DynamicObject  entry, String filedStr, String filedDB, Object newValue) {
        if (EmptyUtil.isEmpty(entry.getString(filedStr))) {
            entry.set(filedDB, newValue);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        RecPayRuleSaveValidator validator = new RecPayRuleSaveValidator();
        // Binds the validator to the cas_recpayrule entity key so it checks the rules being saved.
        validator.setEntityKey("cas_recpayrule");
        e.addValidator(validator);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // A failure here is logged and does not stop the per-rule matching below.
        try {
            asynMatchingRuleDataUpdate();
        } catch (Exception e1) {
            LOGGER.error(e1);
        }
        DynamicObject[] recPayRules = e.getDataEntities();
        for (DynamicObject recPayRule : recPayRules) {
            try {
                // Each rule gets its own task, and a failure for one rule is logged while the loop
                // moves on. The task reads idOrgSetMap and oldRuleNameMap when it runs.
                ThreadPools.executeOnceIncludeRequestContext("asynRecPayRuleWriteByOrgAndType", () -> {
                    Set<Object> oldRuleOrg = null;
                    if(idOrgSetMap!=null){
                        oldRuleOrg = idOrgSetMap.get(recPayRule.getPkValue());
                    }
                    Set<String> oldRuleName = null;
                    if(oldRuleNameMap!=null){
                        oldRuleName = oldRuleNameMap.get(recPayRule.getPkValue());
                    }
                    IRecPayRuleService recPayRuleService = new RecPayRuleServiceImpl(new SaveMatchDataTransfer(recPayRule, oldRuleOrg, oldRuleName));
                    PersistenceInvocationHandler handler = new PersistenceInvocationHandler(recPayRuleService);
                    // match() is called through a JDK dynamic proxy built over the interfaces the
                    // implementation class directly declares, so the call passes through
                    // PersistenceInvocationHandler.
                    IRecPayRuleService saveServiceProxy = (IRecPayRuleService) Proxy.newProxyInstance(recPayRuleService.getClass().getClassLoader(), recPayRuleService.getClass().getInterfaces(), handler);
                    saveServiceProxy.match();
                });
            } catch (Exception e1) {
                LOGGER.error(e1);
            }
        }
    }

    /**
     * 异步同步匹配规则数据
     */
    private void asynMatchingRuleDataUpdate() {
        // Hands MatchingRuleSynDataHelper.syncMatchingRule to the platform thread pool under the
        // task name asynMatchingRuleDataUpdate.
        ThreadPools.executeOnceIncludeRequestContext("asynMatchingRuleDataUpdate", MatchingRuleSynDataHelper::syncMatchingRule);
    }

}
