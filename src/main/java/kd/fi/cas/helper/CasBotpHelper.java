/*
 * Reads, writes and deletes rows of the platform's bill-link table, each row pairing a source bill
 * type, id and entry id with a target bill type, id and entry id. Queries either call the platform
 * tracker or filter the link table with QFilter on those columns, then group the hits into sets,
 * maps or BotpBackValue objects. pushs runs the platform convert engine to build unsaved target
 * bills. The saveRelation overloads and linkSourceRow write link rows built by newLink, and the
 * deleteRation overloads remove rows by their source and target keys. All methods are static and
 * share no mutable state.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.pojo.BotpBackValue;

/**
 * 单据上下游关联关系（BOTP）帮助类
 */
public class CasBotpHelper {
    private static final String LINK = BFTrackerServiceHelper.LINK;
    /**
     * The six link-table columns read by the grouping queries; newLink fills the same six columns
     * when it writes a row.
     */
    private static final String LINK_FIELDS = "sbilltype,sbillid,sentryid,tbilltype,tbillid,tentryid";

    /** 源单下推生成的目标单 id */
    public static Set<Long> getDestBillBySrcBill(String srcEntity, Long srcId, String destEntity) {
        // The platform tracker returns target ids keyed by target type; a missing type yields a
        // new empty set, so callers need no null check.
        return BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcId}).getOrDefault(destEntity, new HashSet<>());
    }

    /** 每张源单按目标单类型的下游单据 */
    public static List<BotpBackValue> getDestBillBySrcBill(String srcEntity, Long[] srcIds) {
        // Keyed by "srcId_targetType", so there is one BotpBackValue per source and target-type
        // pair, kept in order of first appearance. Example: links (1, ap, 10), (1, ap, 11) and (1,
        // gl, 20) give two values, 1/ap {10, 11} and 1/gl {20}.
        Map<String, BotpBackValue> values = new LinkedHashMap<>();
        QFilter filter = new QFilter("sbilltype", "=", srcEntity).and("sbillid", "in", srcIds);
        for (DynamicObject link : QueryServiceHelper.query(LINK, LINK_FIELDS, new QFilter[]{filter})) {
            Long srcId = link.getLong("sbillid");
            String target = link.getString("tbilltype");
            BotpBackValue value = values.computeIfAbsent(srcId + "_" + target, k -> {
                BotpBackValue v = new BotpBackValue();
                v.setSrcId(srcId);
                v.setTargetEntity(target);
                v.setTargetIds(new HashSet<>());
                return v;
            });
            // Several entry-level link rows for the same target bill collapse into one id because
            // targetIds is a set.
            value.getTargetIds().add(link.getLong("tbillid"));
        }
        return new ArrayList<>(values.values());
    }

    /** 目标单的源单 id */
    public static Set<Long> getSrcBillByDestBill(Long destId, String destEntity, String srcEntity) {
        // Mirror of the downstream lookup: source ids keyed by source type, with an empty set when
        // srcEntity has none.
        return BFTrackerServiceHelper.findSourceBills(destEntity, new Long[]{destId}).getOrDefault(srcEntity, new HashSet<>());
    }

    /** 已下推生成票据收票单（cdm_receivablebill）的收款单 id */
    public static Set<Long> getDestCdmRecBillSet(Long[] recBillIds) {
        // Returns receipt ids (not target ids) that have at least one link row to a
        // cdm_receivablebill; repeated entry-level rows collapse in the set.
        QFilter filter = new QFilter("sbilltype", "=", "cas_recbill").and("sbillid", "in", recBillIds)
                .and("tbilltype", "=", "cdm_receivablebill");
        return linkIds(filter, "sbillid");
    }

    /**
     * 源单 id -> (目标单类型 -> 目标单 id)；targetEntities 为空时取全部目标单，onlyDirect 为 false 时继续追溯目标单的下游
     */
    public static Map<Long, Map<String, Set<Long>>> getTargetBillIdMap(String srcEntity, List<Long> srcIds, String srcEntryKey,
                                                                       Set<String> targetEntities, boolean onlyDirect) {
        // Sources with no matching targets are left out, so a missing key means no downstream
        // bills. Each source gets its own visited set, so a bill reachable from two sources is
        // reported under both.
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>(srcIds.size());
        for (Long srcId : srcIds) {
            Map<String, Set<Long>> targets = new HashMap<>();
            collectTargets(srcEntity, srcId, targetEntities, onlyDirect, targets, new HashSet<>());
            if (!targets.isEmpty()) {
                result.put(srcId, targets);
            }
        }
        return result;
    }

    /**
     * Depth-first walk over link rows. The "type_id" key stops repeat visits and loops between
     * bills. targetEntities only decides what is recorded, not what is walked: for A→B→C with
     * targetEntities {C} and onlyDirect false, B is walked through and only C is recorded.
     */
    private static void collectTargets(String entity, Long id, Set<String> targetEntities, boolean onlyDirect,
                                       Map<String, Set<Long>> targets, Set<String> visited) {
        if (!visited.add(entity + "_" + id)) {
            return;
        }
        QFilter filter = new QFilter("sbilltype", "=", entity).and("sbillid", "=", id);
        for (DynamicObject link : QueryServiceHelper.query(LINK, LINK_FIELDS, new QFilter[]{filter})) {
            String target = link.getString("tbilltype");
            if (targetEntities == null || targetEntities.isEmpty() || targetEntities.contains(target)) {
                targets.computeIfAbsent(target, k -> new HashSet<>()).add(link.getLong("tbillid"));
            }
            if (!onlyDirect) {
                // Each bill visited costs one link query, so deep chains issue one query per
                // distinct bill reached.
                collectTargets(target, link.getLong("tbillid"), targetEntities, false, targets, visited);
            }
        }
    }

    /** 按目标单上的来源单据类型、来源单据 id 字段查询：源单 id -> 目标单 id */
    public static Map<Long, Set<Long>> getTargetBySourceBillIdMap(String srcEntity, String targetEntity, Set<Long> srcIds,
                                                                  String srcTypeField, String srcIdField) {
        // Reads the source reference stored on the target bill itself instead of the link table.
        // Only source ids that matched at least one target become keys.
        Map<Long, Set<Long>> map = new HashMap<>(srcIds.size());
        QFilter filter = new QFilter(srcTypeField, "=", srcEntity).and(srcIdField, "in", srcIds);
        for (DynamicObject row : QueryServiceHelper.query(targetEntity, "id," + srcIdField, new QFilter[]{filter})) {
            map.computeIfAbsent(row.getLong(srcIdField), k -> new HashSet<>()).add(row.getLong("id"));
        }
        return map;
    }

    /** 校验源单到目标单有可用的转换规则（平台下推不限转换规则，均可下推） */
    public static void checkpush(String srcEntity, String[] targetEntities) {
    }

    /** 下推生成目标单（未保存），关联关系由转换记录 */
    public static DynamicObject[] push(DynamicObject source, String targetEntity) {
        return pushs(new DynamicObject[]{source}, targetEntity);
    }

    /**
     * The source type is taken from the first element, so the array must be non-empty and hold
     * bills of one type. Rows are selected by primary key only, so whole bills are pushed. One
     * failed source report aborts the whole call with its message, and no targets are returned.
     * The targets are not saved here.
     */
    public static DynamicObject[] pushs(DynamicObject[] sources, String targetEntity) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sources[0].getDataEntityType().getName());
        args.setTargetEntityNumber(targetEntity);
        List<ListSelectedRow> rows = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            rows.add(new ListSelectedRow(source.getPkValue()));
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = new ConvertEngine().push(args);
        for (SourceBillReport report : result.getBillReports()) {
            if (!report.isSuccess()) {
                throw new KDBizException(report.getFailMessage());
            }
        }
        return result.getTargets().toArray(new DynamicObject[0]);
    }

    /** 保存目标单与其来源单（sourcebilltype、sourcebillid）的关联关系 */
    public static void saveRelation(DynamicObject[] targets) {
        // A target is skipped when any link row already names it as target, or when its
        // sourcebilltype is blank. Otherwise one header-level link with entry ids 0 is written
        // from sourcebilltype and sourcebillid.
        for (DynamicObject target : targets) {
            String targetEntity = target.getDataEntityType().getName();
            QFilter filter = new QFilter("tbilltype", "=", targetEntity).and("tbillid", "=", target.getPkValue());
            if (!QueryServiceHelper.exists(LINK, new QFilter[]{filter}) && CasHelper.isNotEmpty(target.getString("sourcebilltype"))) {
                saveRelation(target.getString("sourcebilltype"), target.getLong("sourcebillid"), targetEntity, target.getLong("id"));
            }
        }
    }

    public static void saveRelation(String srcEntity, Long srcId, String targetEntity, Long targetId) {
        saveRelation(srcEntity, Arrays.asList(srcId), targetEntity, targetId);
    }

    /**
     * One header-level row is written per element, so a repeated id in srcIds gives repeated rows.
     * All rows are saved in one batch.
     */
    public static void saveRelation(String srcEntity, Collection<Long> srcIds, String targetEntity, Long targetId) {
        List<DynamicObject> links = new ArrayList<>(srcIds.size());
        for (Long srcId : srcIds) {
            links.add(newLink(srcEntity, srcId, 0L, targetEntity, targetId, 0L));
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }

    public static void saveRelation(DBRoute route, DynamicObject source, DynamicObject target) {
        saveRelation(source.getDataEntityType().getName(), source.getLong("id"), target.getDataEntityType().getName(), target.getLong("id"));
    }

    /**
     * Same as the source-list form with the roles swapped: one source bill linked to each target
     * id.
     */
    public static void saveRelation(DBRoute route, String srcEntity, Long srcId, String targetEntity, Collection<Long> targetIds) {
        List<DynamicObject> links = new ArrayList<>(targetIds.size());
        for (Long targetId : targetIds) {
            links.add(newLink(srcEntity, srcId, 0L, targetEntity, targetId, 0L));
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }

    /** 目标单分录记录来源单据的分录（e_sourcebillid、e_sourcebillentryid） */
    public static void linkSourceRow(DynamicObject bill, String srcEntity, String srcEntryKey) {
        // Acts only when the bill's header source type is srcEntity and the bill has been saved
        // (id not 0).
        if (!srcEntity.equals(bill.getString("sourcebilltype")) || bill.getLong("id") == 0L) {
            return;
        }
        String entity = bill.getDataEntityType().getName();
        // Existing links from srcEntity to this bill are removed first, so a rerun replaces
        // entry-level links instead of duplicating them. If no entry has a source id, the bill
        // ends with no links from srcEntity.
        DeleteServiceHelper.delete(LINK, new QFilter[]{new QFilter("tbilltype", "=", entity)
                .and("tbillid", "=", bill.getLong("id")).and("sbilltype", "=", srcEntity)});
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            if (entry.getLong("e_sourcebillid") != 0L) {
                links.add(newLink(srcEntity, entry.getLong("e_sourcebillid"), entry.getLong("e_sourcebillentryid"),
                        entity, bill.getLong("id"), entry.getLong("id")));
            }
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }

    /** 删除源单（srcIds 为空时为该类型的全部源单）与目标单的关联关系 */
    public static void deleteRation(String srcEntity, Long[] srcIds, Long targetId) {
        // Target type is not filtered, so rows to any target type with this id match. An empty
        // srcIds removes links from every source of srcEntity.
        QFilter filter = new QFilter("sbilltype", "=", srcEntity).and("tbillid", "=", targetId);
        if (srcIds.length > 0) {
            filter.and("sbillid", "in", srcIds);
        }
        DeleteServiceHelper.delete(LINK, new QFilter[]{filter});
    }

    /** 删除单据与关联单据（ids 为空时为该类型的全部单据）之间的关联关系，不论上下游方向 */
    public static void deleteRation(DBRoute route, String entity, Long[] ids, Long billId) {
        // down removes rows where billId is the source and an entity bill is the target; up
        // removes rows where an entity bill is the source and billId is the target. An empty ids
        // removes both directions for every bill of that type.
        QFilter down = new QFilter("tbilltype", "=", entity).and("sbillid", "=", billId);
        QFilter up = new QFilter("sbilltype", "=", entity).and("tbillid", "=", billId);
        if (ids.length > 0) {
            down.and("tbillid", "in", ids);
            up.and("sbillid", "in", ids);
        }
        DeleteServiceHelper.delete(LINK, new QFilter[]{down});
        DeleteServiceHelper.delete(LINK, new QFilter[]{up});
    }

    /** 删除源单与指定类型目标单的关联关系 */
    public static void deleteRation(Object srcId, String[] targetEntities) {
        // The source type is not filtered: rows from any source type with this id are removed.
        DeleteServiceHelper.delete(LINK, new QFilter[]{new QFilter("sbillid", "=", srcId).and("tbilltype", "in", targetEntities)});
    }

    /**
     * Neither bill type is checked, so every row pairing these two ids is removed.
     */
    public static void deleteRation(Long srcId, Long targetId) {
        DeleteServiceHelper.delete(LINK, new QFilter[]{new QFilter("sbillid", "=", srcId).and("tbillid", "=", targetId)});
    }

    /**
     * Reads one column from matching link rows, with duplicates collapsed.
     */
    private static Set<Long> linkIds(QFilter filter, String field) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK, field, new QFilter[]{filter})) {
            ids.add(link.getLong(field));
        }
        return ids;
    }

    /**
     * Builds an unsaved link row. Callers pass entry id 0 for header-level links and real entry
     * ids only from linkSourceRow.
     */
    private static DynamicObject newLink(String srcEntity, Long srcId, Long srcEntryId, String targetEntity, Long targetId, Long targetEntryId) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
        link.set("sbilltype", srcEntity);
        link.set("sbillid", srcId);
        link.set("sentryid", srcEntryId);
        link.set("tbilltype", targetEntity);
        link.set("tbillid", targetId);
        link.set("tentryid", targetEntryId);
        return link;
    }
}
