/*
 * Validates a selection of payment application bills before batch scheduling of payments. Each
 * bill is first checked alone: it must be saved, not invalidated, not in submitted status and not
 * in a paying header status, must have application rows with none in the changing state, and must
 * have at least one unpaid payment row. The selection is then checked as a whole: payment
 * organisation and payee currency must each be the same across bills. If no error was found,
 * differing planned pay dates or settlement types raise warnings instead. Shared state across the
 * loop is the overall result flag, the force-stop flag that suppresses the cross-bill org and
 * currency errors, and the bill numbers that are logged.
 */
package kd.fi.cas.validator.payapply;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.PayApplyBillStatusEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.LoggerPrintHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description:付款申请单批量排款校验器
 */
public class PayApplyBatchScheValidator extends AbstractValidator {

    /**
     * 日志管理
     */
    private static Log logger = LogFactory.getLog(PayApplyBatchScheValidator.class);

    /**
     * result turns false on any error and gates the warnings at the end. isForceStop becomes true
     * when any bill is unsaved or invalidated, and then the org and currency errors are skipped
     * for the whole batch. billForceStop only skips the remaining per-bill checks of that one
     * bill.
     */
    @Override
    public void validate() {
        //定义校验结果
        boolean result = true;
        //定义是否中断校验
        boolean isForceStop = false;
        //定义集合
        Set<String> allBillNo = new HashSet<>(16);
        //循环数据，控制台打印数据编号集
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Per-bill flag; once set, the later checks for this bill add no further errors.
            DynamicObject payApplyDy = dataEntity.getDataEntity();
            boolean billForceStop = false;

            // Bill numbers are collected only for the closing log line.
            allBillNo.add(payApplyDy.getString("billno"));
            //定义新增状态（无主键id）
            long id = Optional.ofNullable(payApplyDy.getPkValue()).map(o -> Long.parseLong(o.toString())).orElseGet(() -> 0L);
            // A missing or zero primary key means the bill was never saved.
            if (0 == Long.compare(id, 0L)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先保存单据，再进行批量排款操作。", "PayApplyBatchScheValidator_6", "fi-cas-opplugin"));
                result = false;
                isForceStop = true;
                billForceStop = true;
            }
            //单据作废时除查询，重跑等操作不允许对作废单据进行操作
            if (!billForceStop && payApplyDy.getBoolean("invalidflag")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已经作废，不支持进行业务处理。", "PayApplyBatchScheValidator_0", "fi-cas-opplugin"));
                result = false;
                isForceStop = true;
                billForceStop = true;
            }


            //校验单据状态，提交状态的单据不允许执行批量排款
            String billStatus = payApplyDy.getString("billstatus");
            // Submitted bills are rejected; the message names draft and audited as the allowed
            // states. The loop does not continue here, so further checks still run.
            if (!billForceStop && PayApplyBillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存或者审核通过的付款申请单允许操作批量排款。",
                        "PayApplyComfirmScheValidator_18", "fi-cas-opplugin"));
                result = false;
            }
            //校验付款状态
            String headerstatus = payApplyDy.getString("paidstatus");
            // The header paidstatus must equal the not-paying value exactly; any other value,
            // including null, is rejected.
            if (!billForceStop && !PayApplyPayStatusEnum.NOTPAYING.getValue().equals(headerstatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("非未付款单据，不支持进行批量排款处理。", "PayApplyBatchScheValidator_5", "fi-cas-opplugin"));
                result = false;
            }

            //校验申请明细分录
            //定义分录变更状态集合
            Set<String> chgStatus = new HashSet<>(16);
            DynamicObjectCollection applyEntryCol = payApplyDy.getDynamicObjectCollection("cas_payapplyentry");
            // An empty or null application-row collection is an error. Otherwise, row statuses
            // equal to the changing value are gathered into chgStatus.
            if (!billForceStop && (null == applyEntryCol || applyEntryCol.size() == 0)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先填写申请明细再发起排款。", "PayApplyComfirmScheValidator_12", "fi-cas-opplugin"));
                result = false;
            } else {
                //循环校验主体数据
                applyEntryCol.stream().filter(Objects::nonNull).forEach(entry -> {
                    String chgstatus = entry.getString("e_chgstatus");
                    // chgStatus can only ever hold the changing value, so a non-empty set means at
                    // least one row is being changed.
                    if (chgstatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue())) {
                        chgStatus.add(chgstatus);
                    }
                });
            }
            //任一条申请分录的变更状态是“变更中”不允许进行业务处理
            if (!billForceStop && !chgStatus.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选数据的申请分录数据处于“变更中”状态，无法进行业务处理。", "PayApplyComfirmScheValidator_11", "fi-cas-opplugin"));
                result = false;
            }

            //校验付款明细分录
            DynamicObjectCollection payApplyEntryCol = payApplyDy.getDynamicObjectCollection("cas_payinfo");
            //定义状态集合
            Set<String> statusSet = new HashSet<>(16);
            //循环校验主体数据
            payApplyEntryCol.stream().filter(Objects::nonNull).forEach(entry -> {
                String payStatus = entry.getString("entry_paystatus");
                // Only the not-paying status is collected. An empty set means no payment row is
                // left to schedule, for example when every row is already scheduled or pushed to
                // payment.
                if (payStatus.equals(PayStatusEnum.NOTPAYING.getValue())) {
                    statusSet.add(payStatus);
                }
            });

            // The payment rows above are read for every bill, but this error is added only when
            // the bill was not force-stopped.
            if (!billForceStop && statusSet.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已完成排款或下推付款，无需批量排款。", "PayApplyComfirmScheValidator_1", "fi-cas-opplugin"));
                result = false;
            }
        }

        //付款组织和收款币种范围判断，不允许出现多个不同付款组织或收款币种的付款申请单。
        Set<ExtendedDataEntity> orgs = Arrays.stream(dataEntities).filter(Objects::nonNull).filter(distinctByKey(o -> o.getDataEntity().getString("payorg"))).collect(Collectors.toSet());
        // distinctByKey keeps the first bill seen for each payee currency, so the set holds one
        // representative bill per distinct value. Bills with a null value are dropped.
        Set<ExtendedDataEntity> payeecurrencys = Arrays.stream(dataEntities).filter(Objects::nonNull).filter(distinctByKey(o -> o.getDataEntity().getString("payeecurrency"))).collect(Collectors.toSet());
        // For example, payorg values X, X, Y give two representatives; the error goes to the first
        // X bill and to the Y bill, not to the second X bill.
        if (!isForceStop && orgs.size() > 1) {
            orgs.stream().filter(Objects::nonNull).forEach(elem -> this.addErrorMessage(elem, ResManager.loadKDString("只有付款组织和收款币种均一致的付款申请单支持发起批量排款，请重新选择。",
                    "PayApplyBatchScheValidator_4", "fi-cas-opplugin")));
            result = false;
        }

        // Same rule as the organisation check, applied to payee currency, with the same message.
        if (!isForceStop && payeecurrencys.size() > 1) {
            payeecurrencys.stream().filter(Objects::nonNull).forEach(elem -> this.addErrorMessage(elem, ResManager.loadKDString("只有付款组织和收款币种均一致的付款申请单支持发起批量排款，请重新选择。",
                    "PayApplyBatchScheValidator_4", "fi-cas-opplugin")));
            result = false;
        }

        //计划付款日期不一致时是否继续：去重校验非电子凭证支付方式的计划付款日期
        Set<ExtendedDataEntity> planPayDates = Arrays.stream(dataEntities).filter(Objects::nonNull).filter(distinctByKey(o -> o.getDataEntity().getDate("planpaydate"))).filter(elem -> {
            //根据结算方式判断，只有不等于电子凭证的进行计划时间去重校验
            DynamicObjectCollection payEntry = elem.getDataEntity().getDynamicObjectCollection("cas_payapplyentry");
            // Collects the settlementtype codes of the rows' settlement types; rows with no
            // settlement type are skipped.
            Set<String> settlementType = payEntry.stream().filter(Objects::nonNull).filter(entry -> {
                return EmptyUtil.isNoEmpty(entry.getDynamicObject("e_settlementtype"));
            }).map(entry -> entry.getDynamicObject("e_settlementtype").getString("settlementtype")).collect(Collectors.toSet());
            // Bills whose rows include the DCEP settlement type are excluded from the date
            // comparison. This filter runs after the date de-duplication, so such a bill still
            // takes its date key before it is removed.
            return !settlementType.contains(SettleMentTypeEnum.DCEP.getValue());
        }).collect(Collectors.toSet());

        // Groups bills by the set of settlement-type primary keys across their application rows.
        // Because the key is a Set, the row order and repeated types do not matter.
        Set<ExtendedDataEntity> settlementTypes = Arrays.stream(dataEntities).filter(Objects::nonNull).
                filter(elem -> {
                    //至少有一条申请明细分录数据才需要对结算方式去重比较
                    DynamicObjectCollection entrys = elem.getDataEntity().getDynamicObjectCollection("cas_payapplyentry");
                    // Bills without application rows are left out, so they never count as a
                    // distinct settlement combination.
                    return !entrys.isEmpty();
                }).filter(distinctByKey(elem -> elem.getDataEntity().getDynamicObjectCollection("cas_payapplyentry").stream().filter(Objects::nonNull).map(entry -> entry.getDynamicObject("e_settlementtype")).filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toSet()))).
                filter(elem -> {
                    DynamicObjectCollection payEntry = elem.getDataEntity().getDynamicObjectCollection("cas_payapplyentry");
                    Set<String> settlementType = payEntry.stream().filter(Objects::nonNull).filter(entry -> {
                        return EmptyUtil.isNoEmpty(entry.getDynamicObject("e_settlementtype"));
                    }).map(entry -> entry.getDynamicObject("e_settlementtype").getString("settlementtype")).collect(Collectors.toSet());
                    return !settlementType.contains(SettleMentTypeEnum.DCEP.getValue());
                }).collect(Collectors.toSet());
        // Warnings are added only when no error was recorded for any bill in the batch.
        if (result) {
            // Two or more distinct non-DCEP planned pay dates attach a Warning-level confirmation
            // message to each representative bill.
            if (planPayDates.size() > 1) {
                planPayDates.stream().filter(Objects::nonNull).forEach(elem -> this.addMessage(elem,
                        ResManager.loadKDString("操作确认", "PayApplyBatchScheValidator_3", "fi-cas-opplugin"),
                        ResManager.loadKDString("所选数据计划付款日期或者申请结算方式不完全一致，是否继续？", "PayApplyBatchScheValidator_2", "tmc-psd-business"), ErrorLevel.Warning));
            }
            //任意一条分录的结算方式不同则提示用户弹窗确认，是否继续
            if (settlementTypes.size() > 1) {
                // Two or more distinct settlement-type sets warn in the same way and with the same
                // text as the date case.
                settlementTypes.stream().filter(Objects::nonNull).forEach(elem -> this.addMessage(elem,
                        ResManager.loadKDString("操作确认", "PayApplyBatchScheValidator_3", "fi-cas-opplugin"),
                        ResManager.loadKDString("所选数据计划付款日期或者申请结算方式不完全一致，是否继续？", "PayApplyBatchScheValidator_2", "tmc-psd-business"), ErrorLevel.Warning));
            }
        }

        // Logs every bill number checked, together with the overall result.
        logger.info(String.format("申请单【%s】批量排款校验结果: {%s};", LoggerPrintHelper.printCollectionLogger(allBillNo), result));
    }

    //基于比较条件的去重
    private < T > Predicate< T > distinctByKey(Function< ? super T, Object > key) {
        // Each call builds its own map, so every stream filter keeps separate seen-keys state.
        // Keys are compared with equals.
        Map< Object, Boolean > map = new ConcurrentHashMap<>();
        return t -> {
            Object mapKey = key.apply(t);
            // A null key rejects the element, so it is never counted as a distinct value.
            if (null == mapKey) return false;
            // putIfAbsent returns null only for the first element with a given key; later
            // duplicates return TRUE and are filtered out.
            return map.putIfAbsent(mapKey, Boolean.TRUE) == null;
        };
    }


}
