/*
 * Checks whether receipt-side business bills may be matched to bank transaction details. A bill
 * passes only if its matchflag is "0" or "2", its billstatus is not in the excluded set given to
 * the constructor, and, when its org has a range filter for the bill's entity, a query confirms
 * the bill falls inside that range. A single selected bill gets an error message directly. With
 * several bills no per-bill errors are added; instead the id-to-billno map of failing bills is
 * written as JSON to the option variable "noMatchBillNo".
 */
package kd.fi.cas.validator.receivingbill;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.dao.MatchRangeInfo;

/**
 * <p>
 *     业务单据匹配交易明细 Validator
 *
 */
public class BizBillMatchDetailValidator extends AbstractValidator {

    /**
     * Bill status values that make a bill ineligible; supplied by the caller and only read here.
     */
    private Set<String> withoutStatus; //业务单不可用状态集合

    public BizBillMatchDetailValidator(Set<String> withoutStatus) {
        this.withoutStatus = withoutStatus;
    }

    @Override
    public void validate() {
        // 可关联交易明细状态
        Set<String> matchFlagSet = Stream.of("0", "2").collect(Collectors.toSet());
        // 单条检验
        if (dataEntities.length == 1) {
            DynamicObject bizBill = dataEntities[0].getDataEntity();

            String matchFlag = bizBill.getString("matchflag");
            String billStatus = bizBill.getString("billstatus");
            // 校验是否匹配交易明细
            boolean checkPass = matchFlagSet.contains(matchFlag) && !this.withoutStatus.contains(billStatus);
            if (!checkPass) {
                // 生成错误信息
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("所选单据无需匹配交易明细。", "BizBillMatchDetailValidator_0", "fi-cas-opplugin"));
                // Returning here skips the range query for a bill that already failed. Further
                // down, the bill passes the range check only when the returned set still holds its
                // id, because a size of 0 is below the entity count of 1.
                return;
            }
            /*
                判断是否在 交易明细关联条件 维护的数据范围内
             */
            Set<Long> idSet = this.getDataByRangeQFilter(bizBill, Collections.singleton(bizBill.getLong("id")));
            // 单据符合
            if (!(idSet.size() < dataEntities.length)) return;

            // 生成错误信息
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("所选单据无需匹配交易明细。", "BizBillMatchDetailValidator_0", "fi-cas-opplugin"));

        } else if (dataEntities.length > 1) {

            // 存储不能匹配的单据信息
            Map<Long, String> noMatchBillMap = new LinkedHashMap<>(dataEntities.length);
            // 单据信息
            Map<Long, String> allDataMap = Arrays.stream(dataEntities)
                    .collect(Collectors.toMap(
                            data -> data.getDataEntity().getLong("id"),
                            data -> data.getDataEntity().getString("billno")));

            // 非法数据
            List<ExtendedDataEntity> checkNoPassList = Arrays.stream(dataEntities)
                    .filter(data -> !matchFlagSet.contains(data.getDataEntity().getString("matchflag"))
                            || this.withoutStatus.contains(data.getDataEntity().getString("billstatus")))
                    .collect(Collectors.toList());//不符合条件的数据

            // 组装不能匹配的单据信息
            for (ExtendedDataEntity data : checkNoPassList) {
                // Status failures go in first, in data entity order, since LinkedHashMap keeps
                // insertion order.
                noMatchBillMap.put(data.getDataEntity().getLong("id"), data.getDataEntity().getString("billno"));
            }

            // 合法数据Id
            Set<Long> allIdSet = allDataMap.keySet();
            // 首先进行删除状态相关的合法id（由于删除状态相关检查不受交易明细关联条件 维护的数据范围 控制，所以不需要判断）
            allIdSet.removeAll(noMatchBillMap.keySet());
            // allIdSet is the live key view of allDataMap, so the removeAll above already dropped
            // the failed bills from allDataMap. The remaining bills are grouped by org primary key
            // because the range filter is looked up per org.
            Map<Object, List<DynamicObject>> orgBillMap = Arrays.stream(dataEntities)
                    .map(ExtendedDataEntity::getDataEntity)
                    .filter(d -> allIdSet.contains(d.getLong("id")))
                    .collect(Collectors.groupingBy(d -> d.getDynamicObject("org").getPkValue()));
            // 判断维护的数据范围 返回id集合
            Set<Long> idSet = new HashSet<>();
            // Each org group is queried once, with its first bill standing in for the org and
            // entity name. Example: ids 1 and 3 pass the status check and the query returns {1};
            // removing idSet leaves only 3 in allDataMap, and putAll then adds bill 3 to the
            // failures after any status failures.
            for (List<DynamicObject> orgBills : orgBillMap.values()) {
                Set<Long> orgIdSet = orgBills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                idSet.addAll(this.getDataByRangeQFilter(orgBills.get(0), orgIdSet));
            }
            // 删除不在 交易明细关联条件 维护的数据范围 内的数据id
            allIdSet.removeAll(idSet);
            // 把不在 交易明细关联条件 维护的数据范围 内的数据组装到 noMatchBillMap 中
            noMatchBillMap.putAll(allDataMap);

            // 过滤结果集 保存提示信息
            if (!noMatchBillMap.isEmpty()) {
                // Nothing is written when every bill passes, so the variable is absent in that
                // case.
                this.getOption().setVariableValue("noMatchBillNo", JSON.toJSONString(noMatchBillMap));
            }
        }
    }

    /**
     * 查询 交易明细关联条件 维护的数据范围 返回id集合
     *
     * @param bizBill 业务单据
     * @param idSet   当前合法数据Id集合
     * @return 可以关联的单据Id集合
     */
    private Set<Long> getDataByRangeQFilter(DynamicObject bizBill, Set<Long> idSet) {
        // The bill's entity name serves both for the range lookup and as the query entity. When no
        // range filter is configured, the input ids come back unchanged, so every bill counts as
        // in range. Otherwise only the ids that also satisfy the range filter are returned.
        Long orgId = (Long) bizBill.getDynamicObject("org").getPkValue();
        @SuppressWarnings("SpellCheckingInspection")
        String entryName = bizBill.getDynamicObjectType().getName();

        // 获取交易明细关联条件的数据范围
        MatchRangeInfo rangeInfo = ManualMatchHelper.getBizBillQFilter(orgId, entryName, true);
        if (rangeInfo.getRangeQFilter() != null) {
            // 链式查询
            QFilter idQFilter = new QFilter("id", "in", idSet);
            // Joining the range filter onto the id filter lets one query return only the given ids
            // that lie inside the range.
            idQFilter.and(rangeInfo.getRangeQFilter());
            DynamicObjectCollection queryData = QueryServiceHelper.query(entryName, "id", new QFilter[]{idQFilter});
            return queryData.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        }
        return idSet;
    }
}
