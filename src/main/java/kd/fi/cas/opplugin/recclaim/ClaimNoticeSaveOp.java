/*
 * Builds the claim-permission rows of claim notice bills during save from an audience description
 * cached under each bill's source id, then schedules a write-back to the source transaction
 * details. beginOperationTransaction locks the source ids and reads the cached JSON and rule name.
 * It adds entryentity1 rows per user group, org, role or user, and fills the joined name fields.
 * endOperationTransaction registers an asynchronous global-transaction call for bills sourced from
 * bei_transdetail. onReturnOperation and rollbackOperation both release the locks recorded in
 * successLatKeys and evict those source ids' cache entries, so that field links locking to
 * cleanup.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.ClaimAuthorityEnum;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;

public class ClaimNoticeSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Static and shared by all instances; entries are keyed by source id, and the rule name is
     * stored under the source id followed by the suffix rulesname.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    /**
     * Holds the source ids whose lock was obtained in beginOperationTransaction. The return and
     * rollback hooks release and evict only these ids, so the same plugin instance must run both
     * phases.
     */
    private Set<String> successLatKeys=new HashSet<>(2);
    private static final Log LOGGER = LogFactory.getLog(ClaimNoticeSaveOp.class);
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DataLocker dataLocker = new DataLocker();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Several bills with the same source id collapse into one lock key.
        Set<String> claimNoSet = Arrays.stream(dataEntities).map(o -> o.getString("sourceid")).collect(Collectors.toSet());
        Set<String> failedLatKeys = new HashSet<>(claimNoSet.size());
        // successLatKeys and failedLatKeys are handed to the locker as output sets; failedLatKeys
        // is checked per bill below, while successLatKeys is kept for release later.
        dataLocker.batchLock(claimNoSet, successLatKeys, failedLatKeys, "cas_claimcenterbill", "ClaimNoticeSaveOp");

        for (DynamicObject dataEntity : dataEntities) {
            String sourceId = (String) dataEntity.get("sourceid");
            // One locked-out bill aborts the whole save with a business exception; locks already
            // taken remain listed in successLatKeys.
            if (failedLatKeys.contains(sourceId)){
                String msg = String.format(ResManager.loadKDString("认领通知获取锁失败，请稍后在试。",
                        "ClaimBillAuditValidator_1", "fi-cas-opplugin", new Object[0]));
                throw new KDBizException(msg);
            }
            // The entry row type is taken from the bill's own entity metadata, so new rows match
            // the entryentity1 schema.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName()).findProperty("entryentity1");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            // The rule name overwrites rulesname only when the cached value is non-empty; the JSON
            // string holds the audience lists.
            String jsonString = cache.get(sourceId, String.class);
            String rulename = cache.get(sourceId+"rulesname", String.class);
            if (EmptyUtil.isNoEmpty(rulename)){
                dataEntity.set("rulesname",rulename);
            }
            // The map holds parallel id and name lists per audience kind; a missing key yields a
            // null list, which the EmptyUtil checks below skip.
            Map<String, Object> map = SerializationUtils.fromJsonString(jsonString, Map.class);
            List<Object> userGroupids = (List<Object>) map.get("usergroupids");
            List<Object> orgids = (List<Object>) map.get("orgids");
            List<Object> roleids = (List<Object>) map.get("roleids");
            List<Object> userids = (List<Object>) map.get("userids");
            List<String> userGroupnames = (List<String>) map.get("usergroupnames");
            List<String> orgnames = (List<String>) map.get("orgnames");
            List<String> rolenames = (List<String>) map.get("rolenames");
            Set<Object> allUserIds=new HashSet<>();

            //用户组
            if(!EmptyUtil.isEmpty(userGroupids)){
                for (int i = 0; i < userGroupids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USERGROUP.getValue());
                    entryObject.set("claimtypeid", userGroupids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{
                        new QFilter("id", "in", userGroupids)
                                .and("enable", "=", "1")
                }, null);
                Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(userGroups.stream()
                        .map(o -> o.getLong("entryentity.userfield")).collect(Collectors.toList()));
                List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue)
                        .map(Map.Entry::getKey).collect(Collectors.toList());
                allUserIds.addAll(enableUserIds);
            }

            //认领单位和认领规则
            if(!EmptyUtil.isEmpty(orgids) && !EmptyUtil.isEmpty(roleids)){
                // Org ids come from JSON as plain objects and are converted to Long through their
                // string form.
                Set<Long> orguserids  = UserServiceHelper.getAllUsersOfOrg(0,orgids.stream().map(org -> (Long.valueOf(org.toString()))).collect(Collectors.toList()),true,false);
                List<Long> roleuserids = new ArrayList<>();
                for (int i = 0; i < roleids.size(); i++) {
                    roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                }
                roleuserids = roleuserids.stream().filter(l-> orguserids.contains(l)).collect(Collectors.toCollection(ArrayList::new));
                for (int i = 0; i < roleuserids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USER.getValue());
                    entryObject.set("claimtypeid", roleuserids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                allUserIds.addAll(roleuserids);
            }
            //只有认领单位
            else if (!EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids)){
                for (int i = 0; i < orgids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USERORG.getValue());
                    entryObject.set("claimtypeid", orgids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                allUserIds.addAll(UserServiceHelper.getAllUsersOfOrg(0,orgids.stream().map(org -> (Long.valueOf(org.toString()))).collect(Collectors.toList()),true,false));

            }
            //只有认领规则
            else if (!EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(orgids)){
                for (int i = 0; i < roleids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.ROLER.getValue());
                    entryObject.set("claimtypeid", roleids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                    List<Long> permUserIds = PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i)));
                    Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(permUserIds);
                    List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue)
                            .map(Map.Entry::getKey).collect(Collectors.toList());
                    allUserIds.addAll(enableUserIds);
                }
            }

            //用户
            if(!EmptyUtil.isEmpty(userids)){
                Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(userids.stream()
                        .map(uid -> (Long.valueOf(uid.toString()))).collect(Collectors.toList()));
                List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue)
                        .map(Map.Entry::getKey).collect(Collectors.toList());

                for (int i = 0; i < enableUserIds.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USER.getValue());
                    entryObject.set("claimtypeid", enableUserIds.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                allUserIds.addAll(enableUserIds);
            }

            //给冗余字段赋值
            if (!EmptyUtil.isEmpty(userGroupnames)) {
                dataEntity.set("joinclaim",String.join(",",userGroupnames));
            }
            if (!EmptyUtil.isEmpty(orgnames)) {
                dataEntity.set("joinunit",String.join(",",orgnames));
            }
            if (!EmptyUtil.isEmpty(rolenames)) {
                dataEntity.set("joinrule",String.join(",",rolenames));
            }
            // Names pass through a HashSet, so duplicates collapse and their order is not fixed.
            // The joined text is cut to 1024 characters; for example, 1500 characters of names
            // keep only the first 1024.
            if (!EmptyUtil.isEmpty(allUserIds)) {
                DynamicObjectCollection userNames = QueryServiceHelper.query("bos_user","id,name", new QFilter[]{new QFilter("id", "in",allUserIds)});
                String claimusers = String.join(",",userNames.stream().map(dy->dy.getString("name")).collect(Collectors.toCollection(HashSet::new)));
                dataEntity.set("claimusers",claimusers.length()>1024 ? claimusers.substring(0, 1024):claimusers);
            }
            String businessType = dataEntity.getString("businesstype");
            // Bills of business type rec have draftbilltype cleared.
            if ("rec".equals(businessType)){
                dataEntity.set("draftbilltype",null);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){

        // Only bills sourced from bei_transdetail with a sourceid are written back. Each becomes a
        // map of claim id, transaction detail id and rule name, using a single space when no rule
        // name is set.
        List<Map<String, Object>> writeBackTransList = Arrays.stream(e.getDataEntities()).filter(d -> "bei_transdetail".equals(d.getString("sourcetype"))
                        && EmptyUtil.isNoEmpty(d.get("sourceid")))
                .map(d -> {
                    Map<String, Object> param = new HashMap<>(4);
                    param.put("claimId", d.getLong("id"));
                    param.put("transDetailId", d.getLong("sourceid"));
                    param.put("ruleName", EmptyUtil.isNoEmpty(d.getString("rulesname")) ? d.getString("rulesname") : " ");
                    return param;
                }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(writeBackTransList)) {
            try {
                List<String> businessList = writeBackTransList.stream().map(w -> Objects.toString(w.get("claimId"), "")).collect(Collectors.toList());
                CommonParam commonParam = new CommonParam();
                commonParam.put("paramList", writeBackTransList);
                // Begins a global transaction on the cas route and registers the bei
                // ClaimWriteBackTransEcService to run asynchronously, with the parameter list and
                // the claim ids as business info.
                ECGlobalSession.begin("cas_claim_write_back", DBRoute.of("cas"), true);
                ECGlobalSession.setBusinessType("cas_claim_write_back");
                ECGlobalSession.setBusinessInfo(businessList);
                ECGlobalSession.setAsync(true);
                ECGlobalSession.register("tmc", "bei", "ClaimWriteBackTransEcService", commonParam, null, "");
            } catch (Exception ex) {
                LOGGER.error("writeBackTransDetailRuleName errer:", ex);
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        DataLocker dataLocker = new DataLocker();
        // Locks are released first, then the cache entries are removed. Both steps cover only
        // source ids whose lock succeeded, so entries of bills locked by another operation are
        // left alone.
        dataLocker.batchRelease(successLatKeys, "cas_claimcenterbill", "ClaimNoticeSaveOp");
        super.onReturnOperation(e);
        for (String successSourceId : successLatKeys) {
            cache.remove(successSourceId);
            cache.remove(successSourceId+"rulesname");
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        DataLocker dataLocker = new DataLocker();
        // Does the same cleanup as on return, so a rolled-back save frees its locks and cached
        // entries.
        dataLocker.batchRelease(successLatKeys, "cas_claimcenterbill", "ClaimNoticeSaveOp");
        for (String successSourceId : successLatKeys) {
            cache.remove(successSourceId);
            cache.remove(successSourceId+"rulesname");
        }
    }
}
