/*
 * Looks up settlement records of a given settlement entity in which a bill appears either in the
 * header as the main bill or in an entry row as the assistant bill. Each public method builds a
 * filter on the bill entity and the bill ids and joins the caller's optional extra filter with
 * AND. It then either checks whether any record exists or reads the id column back. Reading ids
 * goes through queryBillIds, which keeps only the requested ids, in first-seen order and without
 * repeats.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收应付结算记录查询：单据作为主方（表头 mainbillentity/mainbillid）或辅方（分录 entry.billentity/entry.billid）
 */
public class SettleRecordQueryHelperForCas {

    /**
     * Returns those requested bill ids that appear as the main bill in at least one matching
     * settlement record.
     */
    public static List<Long> getBillIdsByMain(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return queryBillIds(settleEntity, mainFilter(billEntity, billIds, otherFilter), "mainbillid", billIds);
    }

    /**
     * Works like getBillIdsByMain but matches entry rows, where one record may hold the same bill
     * in several rows; queryBillIds drops the repeats.
     */
    public static List<Long> getBillIdsByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return queryBillIds(settleEntity, asstFilter(billEntity, billIds, otherFilter), "entry.billid", billIds);
    }

    public static boolean isExistsSettlesByMain(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return QueryServiceHelper.exists(settleEntity, mainFilter(billEntity, billIds, otherFilter).toArray());
    }

    public static boolean isExistsSettlesByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return QueryServiceHelper.exists(settleEntity, asstFilter(billEntity, billIds, otherFilter).toArray());
    }

    private static QFilter mainFilter(String billEntity, Object[] billIds, QFilter otherFilter) {
        return withOther(new QFilter("mainbillentity", "=", billEntity).and(new QFilter("mainbillid", "in", billIds)), otherFilter);
    }

    private static QFilter asstFilter(String billEntity, Object[] billIds, QFilter otherFilter) {
        return withOther(new QFilter("entry.billentity", "=", billEntity).and(new QFilter("entry.billid", "in", billIds)), otherFilter);
    }

    private static QFilter withOther(QFilter filter, QFilter otherFilter) {
        // A null extra filter leaves the base filter as it is, so callers may pass null.
        return otherFilter == null ? filter : filter.and(otherFilter);
    }

    private static List<Long> queryBillIds(String settleEntity, QFilter filter, String idField, Object[] billIds) {
        // Ids are compared as text so that caller ids of any type match the long read from a row;
        // for example an Integer 7 from the caller becomes "7", and a row value of 7L also becomes
        // "7".
        Set<String> wanted = new LinkedHashSet<>();
        Arrays.stream(billIds).forEach(id -> wanted.add(String.valueOf(id)));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, idField, filter.toArray())) {
            long id = row.getLong(idField);
            // Rows whose id is not among the requested ids are skipped.
            if (wanted.contains(String.valueOf(id))) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }
}
