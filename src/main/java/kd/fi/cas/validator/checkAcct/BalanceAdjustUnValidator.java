/*
 * Blocks reversing a balance adjustment record when another saved record exists on or after its
 * business date. The check covers the same organization, bank account and currency, and only the
 * delete wording applies unless the operation key is unaudit or unsubmit. The primary keys of the
 * whole batch are collected first so the per-record existence query on cas_balanceadjust can
 * exclude them. Any hit adds a fatal error whose wording follows the operation key.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 余额调节表的反审核和反提交的校验器
 *
 */
public class BalanceAdjustUnValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // Every key is collected before any query runs, so records reversed together in one batch
        // never block each other.
        List<Object> ids = new ArrayList<>(datas.length);
        // 保存批量操作的余额调节表单据ID
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            ids.add(info.getPkValue());
        }
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            DynamicObject bankAccount = info.getDynamicObject("bankaccount");
            DynamicObject org = info.getDynamicObject("org");
            // 币种
            DynamicObject currency = info.getDynamicObject("currency");
            Date bizDate = info.getDate("bizdate");
            // Org, bank account and currency must be set, because getPkValue is called on each of
            // them directly.
            QFilter filter = new QFilter("org", "=", org.getPkValue());
            filter = filter.and("bankaccount", "=", bankAccount.getPkValue());
            filter = filter.and("currency", "=", currency.getPkValue());
            // Uses greater-or-equal, so a record dated on the same day as this one also counts as
            // later.
            filter = filter.and("bizdate", ">=", DateUtils.getDataFormat(bizDate, true));
            // Records whose period is 0 never block the operation.
            filter = filter.and("period", "!=", Integer.valueOf(0));
            // 加上批量操作的余额调节表的ID过滤
            filter = filter.and("id", "not in", ids);
            Boolean isExistsBalance = Boolean.valueOf(QueryServiceHelper.exists("cas_balanceadjust", filter.toArray()));
            // The same formatted date fills both placeholders of the message.
            String dateStr = DateUtils.formatString(bizDate, "yyyy-MM-dd");
            if (isExistsBalance) {
                // Any key other than unaudit or unsubmit, such as delete, falls through to the
                // delete-failure message.
                String operateKey = getOperateKey();
                if ("unaudit".equals(operateKey)) {
                    // 反审批失败。
                    addMessage(data, String.format(
                            ResManager.loadKDString("反审批失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表删除后再进行操作。",
                                            "BalanceAdjustUnauditValidator_0", "fi-cas-opplugin", new Object[0]),
                                    new Object[] {dateStr, dateStr}),
                            ErrorLevel.FatalError);
                } else if ("unsubmit".equals(operateKey)) {
                    // 撤销失败。
                    addMessage(data, String.format(
                            ResManager.loadKDString("撤销失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表置删除后再进行操作。", "BalanceAdjustUnauditValidator_1", "fi-cas-opplugin", new Object[0]),
                                    new Object[] {dateStr, dateStr}),
                            ErrorLevel.FatalError);
                } else {
                    // 删除失败。
                    addMessage(data, String.format(
                            ResManager.loadKDString("删除失败。%1$s之后存在余额调节表，当前操作可能会影响余额调节表数据，请将%2$s之后的余额调节表置删除后再进行操作。", "BalanceAdjustUnauditValidator_2", "fi-cas-opplugin", new Object[0]),
                                    new Object[] {dateStr, dateStr}),
                            ErrorLevel.FatalError);
                }
            }
        }
    }
}
