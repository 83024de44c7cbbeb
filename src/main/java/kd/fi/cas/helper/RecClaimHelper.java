/*
 * Shared handling for claim bills and claim notices. Claim amounts are tracked as ClaimCoreInfo
 * entries. getClaimCoreInfo and getDelClaimCoreInfo accumulate signed amount changes per core bill
 * entry and dimension into a list the caller owns, and writeBackAmt then sends the non-zero net
 * changes to each core bill's application, with one service call per application. The remaining
 * methods validate claim amounts, look up claim notices and their merged child notices, and
 * message users resolved from several kinds of recipients.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.info.ClaimCoreInfo;

/**
 * 认领单、认领通知单公共处理
 */
public class RecClaimHelper {

    /**
     * Entity of the claim notices that are queried and named in messages.
     */
    private static final String CLAIM_CENTER = "cas_claimcenterbill";

    /**
     * 收集认领单对核心单据的认领金额变化：bill 的受认领控制分录金额记增，oldBill 的记减（两者都可为空）
     */
    public static void getClaimCoreInfo(DynamicObject bill, DynamicObject oldBill, List<ClaimCoreInfo> infos) {
        // Passing the saved bill as oldBill makes the list hold the net change; example: an entry
        // now claiming 300 against a core entry it previously claimed 500 from yields -200 for
        // that core entry.
        addCoreInfo(bill, BigDecimal.ONE, infos);
        addCoreInfo(oldBill, BigDecimal.ONE.negate(), infos);
    }

    /**
     * 删除认领单：释放其占用的核心单据认领金额
     */
    public static void getDelClaimCoreInfo(DynamicObject bill, List<ClaimCoreInfo> infos) {
        addCoreInfo(bill, BigDecimal.ONE.negate(), infos);
    }

    private static void addCoreInfo(DynamicObject bill, BigDecimal sign, List<ClaimCoreInfo> infos) {
        if (bill == null) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            long coreBillId = entry.getLong("e_corebillid");
            String coreBillType = entry.getString("e_corebilltype");
            // Only entries under claim control that name both a core bill type and a non-zero core
            // bill id change core amounts.
            if (!entry.getBoolean("claimcomtrol") || coreBillId == 0L || CasHelper.isEmpty(coreBillType)) {
                continue;
            }
            ClaimCoreInfo info = new ClaimCoreInfo(coreBillType, coreBillId, entry.getLong("e_corebillentryid"),
                    entry.getString("claimdimension"));
            // A linear search over the shared list merges repeated targets, from either bill, into
            // one info whose amount is their signed sum.
            ClaimCoreInfo same = infos.stream().filter(info::isSame).findFirst().orElse(null);
            if (same == null) {
                infos.add(info);
                same = info;
            }
            same.addAmount(entry.getBigDecimal("e_receivableamt").multiply(sign));
        }
    }

    /**
     * 把认领金额变化回写到核心单据所在应用（按应用批量调用认领回写服务）
     */
    public static void writeBackAmt(List<ClaimCoreInfo> infos) {
        Map<String, List<Map<String, Object>>> appParams = new LinkedHashMap<>(4);
        for (ClaimCoreInfo info : infos) {
            // Net zero changes, such as an edit that leaves amounts as they were, call no service.
            if (info.getAmount().signum() == 0) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(8);
            param.put("corebilltype", info.getCoreBillType());
            param.put("corebillid", info.getCoreBillId());
            param.put("corebillentryid", info.getCoreBillEntryId());
            param.put("claimdimension", info.getClaimDimension());
            param.put("claimamount", info.getAmount());
            String type = info.getCoreBillType();
            // The application is the core bill type's prefix before the first underscore, or the
            // whole type when it has none; for example, type ab_bill goes to application ab. The
            // linked map keeps applications in first-seen order.
            appParams.computeIfAbsent(type.contains("_") ? type.substring(0, type.indexOf('_')) : type, k -> new ArrayList<>()).add(param);
        }
        // One writeBackClaimAmount call per application carries all of its parameter maps;
        // CasHelper.cloudOf supplies the cloud for each application.
        appParams.forEach((app, params) -> DispatchServiceHelper.invokeBizService(CasHelper.cloudOf(app), app,
                "ClaimWriteBackService", "writeBackClaimAmount", params));
    }

    /**
     * 收款认领明细金额校验：应收金额 = 实收金额 + 手续费 + 现金折扣；有误时返回提示
     */
    public static String validateAmount(DynamicObject claimBill) {
        List<String> rows = new ArrayList<>(2);
        for (DynamicObject entry : claimBill.getDynamicObjectCollection("entryentity")) {
            // Example: receivable 100 with actual 90, fee 5 and discount 0 sums to 95, so that
            // row's sequence number is reported; compareTo ignores scale.
            BigDecimal sum = entry.getBigDecimal("e_actamt").add(entry.getBigDecimal("e_fee")).add(entry.getBigDecimal("e_discountamt"));
            if (entry.getBigDecimal("e_receivableamt").compareTo(sum) != 0) {
                rows.add(String.valueOf(entry.getInt("seq")));
            }
        }
        if (rows.isEmpty()) {
            // Null, not an empty string, signals that every row balances.
            return null;
        }
        return String.format(ResManager.loadKDString("第%s行：应收金额必须等于实收金额+手续费+现金折扣。", "RecClaimHelper_0",
                "fi-cas-business", new Object[0]), String.join("、", rows));
    }

    /**
     * 认领单对应的通知单（按通知单编号 claimno）：编号 -> 通知单 id,billno,claimstatus
     */
    public static Map<String, DynamicObject> getNoticeByClaimNo(ExtendedDataEntity[] claimBills) {
        // Duplicate claim numbers collapse in the set, and if two notices share a bill number the
        // first one found is kept.
        Set<String> claimNos = Arrays.stream(claimBills).map(d -> d.getDataEntity().getString("claimno")).collect(Collectors.toSet());
        return QueryServiceHelper.query(CLAIM_CENTER, "id,billno,claimstatus", new QFilter[]{new QFilter("billno", "in", claimNos)})
                .stream().collect(Collectors.toMap(n -> n.getString("billno"), Function.identity(), (a, b) -> a));
    }

    /**
     * 合并单的全部子通知单（已被合并，margeid 指向合并单）
     */
    public static List<DynamicObject> getAllChildNoticeBill(Long mergeId) {
        // Children are the notices whose margeid points at the merge notice and whose merge status
        // is the merged value.
        return QueryServiceHelper.query(CLAIM_CENTER, "id,billno,tradedetailno,sourceid", new QFilter[]{
                new QFilter("margeid", "=", mergeId).and("mergestatus", "=", MergeStatusEnum.MARFED.getValue())});
    }

    /**
     * 通知单 id -> 其本身及其子通知单来源的交易明细 id
     */
    public static HashMap<Object, List<Object>> getAllChildNoticeBatchBill(DynamicObject[] notices) {
        HashMap<Object, List<Object>> result = new HashMap<>(notices.length);
        List<Long> ids = new ArrayList<>(notices.length);
        for (DynamicObject notice : notices) {
            List<Object> transIds = new ArrayList<>(2);
            // A source id of zero means the notice has no transaction detail and adds nothing.
            if (notice.getLong("sourceid") != 0L) {
                transIds.add(notice.getLong("sourceid"));
            }
            result.put(notice.getPkValue(), transIds);
            ids.add(notice.getLong("id"));
        }
        // A single query fetches the merged children of all the given notices.
        DynamicObjectCollection children = QueryServiceHelper.query(CLAIM_CENTER, "id,margeid,sourceid", new QFilter[]{
                new QFilter("margeid", "in", ids).and("mergestatus", "=", MergeStatusEnum.MARFED.getValue())});
        for (DynamicObject child : children) {
            // Each child is attached to its merge notice's list by margeid; a child whose parent
            // is not among the given notices is ignored.
            List<Object> transIds = result.get(child.getLong("margeid"));
            if (transIds != null && child.getLong("sourceid") != 0L) {
                transIds.add(child.getLong("sourceid"));
            }
        }
        return result;
    }

    /**
     * 向通知单的可认领人员（用户、用户组、认领单位、认领规则）发送认领通知消息
     *
     * @param claimTypes 通知单 id -> userids/usergroupids/orgids/roleids/title/content/biztype
     * @param type       消息类型，如 cancel
     */
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypes, String type) {
        // Every map must hold all the listed keys, each with a list, because the lists are read
        // without null checks; title and content each need at least one element.
        for (Map.Entry<Object, Map<String, List<Object>>> claim : claimTypes.entrySet()) {
            Map<String, List<Object>> value = claim.getValue();
            Set<Long> userIds = new LinkedHashSet<>();
            // A LinkedHashSet, so a user reached through several recipient kinds gets one message.
            value.get("userids").forEach(id -> userIds.add(Long.valueOf(id.toString())));
            List<Object> groupIds = value.get("usergroupids");
            if (!groupIds.isEmpty()) {
                QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{new QFilter("id", "in", groupIds)})
                        .forEach(row -> userIds.add(row.getLong("entryentity.userfield")));
            }
            List<Object> orgIds = value.get("orgids");
            if (!orgIds.isEmpty()) {
                userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0,
                        orgIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()), true, false));
            }
            value.get("roleids").forEach(id -> userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(id))));
            // A zero id is not a user and is dropped; a notice with no users left sends nothing.
            userIds.remove(0L);
            if (userIds.isEmpty()) {
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setType("message");
            message.setEntityNumber(CLAIM_CENTER);
            message.setBizDataId(Long.valueOf(claim.getKey().toString()));
            message.setUserIds(new ArrayList<>(userIds));
            // The template is chosen by type; for example, cancel selects cas_claimnotice_cancel.
            message.setTemplateNumber("cas_claimnotice_" + type);
            message.setTitle(String.valueOf(value.get("title").get(0)));
            message.setContent(String.valueOf(value.get("content").get(0)));
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
