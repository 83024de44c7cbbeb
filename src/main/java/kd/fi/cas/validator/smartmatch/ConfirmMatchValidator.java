/*
 * Validates a confirm-match operation before it runs. It loads the cas_autocalresult records named
 * by the comma-separated ids in the "selectedRowsData" option and throws a business exception at
 * the first broken rule. In each result, the entry whose record is "0" is the transaction detail
 * and the other entries are matched business bills. The result must not already be matched, and
 * the bill amounts must add up to the detail amount. Across all selected results, a bill id may
 * not be matched both by its header and by an entry. Repeated detail numbers are reported together
 * after the loop. Last, the transaction details themselves must not already carry the smartmatch
 * flag.
 */
package kd.fi.cas.validator.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 智能匹配-确认匹配操作校验
 */
public class ConfirmMatchValidator extends AbstractValidator {
    @Override
    public void validate() {
        if(getOption().containsVariable("selectedRowsData")){
            String selectedRowsDatas = getOption().getVariableValue("selectedRowsData");
            String[] selectedPkDatas = selectedRowsDatas.split(",");
            if (CasHelper.isEmpty(selectedRowsDatas) || selectedPkDatas.length==0) {
                throw new KDBizException(ResManager.loadKDString("请选择数据行。", "ConfirmMatchValidator_01", "fi-cas-opplugin", new Object[0]));
            }
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_autocalresult");
            // 校验逻辑：同一个交易明细，不能同时匹配多个类型的 “业务单据”；多条交易记录 匹配 一个业务单据 时，所选单据金额总和（包含 同时匹配到业务单据头上）需等于单行 交易明细的金额
            List<Long> selectedPkDatasNew = Arrays.stream(selectedPkDatas).map(s->{return Long.valueOf(s);}).collect(Collectors.toList());
            DynamicObject[] objs = BusinessDataServiceHelper.load(selectedPkDatasNew.toArray(), mainEntityType);
            //交易明细单据编号与业务单据匹配
            Map<String, String> matchMap = new HashMap<>(objs.length);
            //同一个交易明细匹配多个类型的业务单据
            Set<String> repDetailBillNo = new HashSet<>(16);
            List<Long> detailBillIdList = new ArrayList<>(objs.length);
            // This map is shared across all selected results. A bill id maps to true when first
            // seen matched by an entry (nonzero billentryid), or to false when first seen matched
            // by its header (billentryid 0).
            Map<Long, Boolean> matchHeadEntry = new HashMap<>(16);
            for (DynamicObject obj : objs) {
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
                // Each result needs at least one entry with record "0" and one without, otherwise
                // findFirst().get() throws NoSuchElementException.
                DynamicObject record = entryColl.stream().filter(item -> "0".equals(item.get("record"))).findFirst().get();
                List<DynamicObject> billList = entryColl.stream().filter(item -> !item.get("record").equals("0")).collect(Collectors.toList());
                String detailBillNo = record.getString("num");
                Long detailBillId = record.getLong("billid");
                detailBillIdList.add(detailBillId);
                //同一个交易明细匹配多个类型的业务单据
                if (matchMap.containsKey(detailBillNo)) {
                    repDetailBillNo.add(detailBillNo);
                }
                // 所选记录中不能包含已匹配记录
                if (ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(obj.get("matchstatus"))) {
                    throw new KDBizException(ResManager.loadKDString("已匹配的记录已包含在所选记录中，请重新选择。", "ConfirmMatchValidator_02", "fi-cas-opplugin", new Object[0]));
                }
                //记录交易明细匹配的业务单据
                DynamicObject bizRecord = entryColl.stream().filter(item -> !"0".equals(item.get("record"))).findFirst().get();
                String bizBillDesc = bizRecord.getString("record");
                matchMap.put(detailBillNo, bizBillDesc);
                // Each amount uses payamount, falling back to amount when EmptyUtil reports
                // payamount empty. The bill side below sums the same way.
                BigDecimal detailAmt = entryColl.stream().filter(item -> "0".equals(item.get("record"))).map(v -> {
                    return EmptyUtil.isEmpty(v.getBigDecimal("payamount")) ? v.getBigDecimal("amount") : v.getBigDecimal("payamount");
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal billAmt = BigDecimal.ZERO;
                for (DynamicObject b : billList) {
                    long billId = b.getLong("billid");
                    long billEntryid = b.getLong("billentryid");
                    billAmt = billAmt.add(EmptyUtil.isEmpty(b.getBigDecimal("payamount")) ? b.getBigDecimal("amount") : b.getBigDecimal("payamount"));
                    // 同一单据不能同时匹配单据头和分录
                    if (!matchHeadEntry.containsKey(billId)) {
                        if (billEntryid != 0) {
                            matchHeadEntry.put(billId, true);
                        } else {
                            matchHeadEntry.put(billId, false);
                        }
                    } else {
                        // Example: bill 7 is first seen with billentryid 12 and stores true. A
                        // later entry for bill 7 with billentryid 0 then throws, and the reverse
                        // order throws too.
                        if((matchHeadEntry.get(billId) && billEntryid==0) || (!matchHeadEntry.get(billId) && billEntryid!=0)){
                            throw new KDBizException(String.format(ResManager.loadKDString("匹配的单据编号：%1$s，不能同时匹配分录和单据头，请重新选择。", "ConfirmMatchValidator_04", "fi-cas-opplugin", new Object[0]), b.getString("num")));
                        }
                    }
                }
                // compareTo ignores scale, so 100.00 equals 100. Example: a detail payamount of
                // 500 against bills of 300 and 200 passes, while 300 and 150 throws.
                if (detailAmt.compareTo(billAmt) != 0) {
                    throw new KDBizException(ResManager.loadKDString("选择的记录中，交易明细和业务单据的金额不一致，请重新选择。", "ConfirmMatchValidator_06", "fi-cas-opplugin", new Object[0]));
                }
            }
            if(repDetailBillNo.size()>0){
                throw new KDBizException(String.format(ResManager.loadKDString("选择的记录中包含%1$s条交易明细记录（交易明细单据编号：%2$s）匹配了多个不同类型的业务单据，请重新选择。", "ConfirmMatchValidator_03", "fi-cas-opplugin", new Object[0]), repDetailBillNo.size(), String.join(",", repDetailBillNo)));
            }
            //必须是未进行过智能匹配的交易明细
            DynamicObject[] detailArr = BusinessDataServiceHelper.load(detailBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("bei_transdetail_cas"));
            List<DynamicObject> smartMatchList = Arrays.stream(detailArr).filter(item -> {
                return item.getBoolean("smartmatch");
            }).collect(Collectors.toList());
            // Any detail already flagged smartmatch blocks the whole confirmation, and the message
            // lists the bill numbers of every such detail.
            if(!CollectionUtils.isEmpty(smartMatchList)){
                List<String> billNoList = smartMatchList.stream().map(item -> {
                    return item.getString("billno");
                }).collect(Collectors.toList());
                throw new KDBizException(String.format(ResManager.loadKDString("交易明细(交易明细单据编号：%s)已匹配，请重新选择。", "ConfirmMatchValidator_05", "fi-cas-opplugin", new Object[0]),String.join(",",billNoList)));
            }
        }

    }
}
