/*
 * Checks and fills payment-apply bills during a save. It asks the framework to load the quotation
 * and apply-entry fields and registers five validators. At the start of the transaction it first
 * checks the split guard when the option carries an "entryPkValue" variable. It then fills blank
 * company payee names from the bank account master. At the end of the transaction it reloads the
 * bills and checks that the apply-entry amounts and the non-cancelled payment-info amounts each
 * add up to the header payee amount.
 */
package kd.fi.cas.opplugin.payapply;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.QuotationEntryOpValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.payapply.PayApplyEntryValidator;
import kd.fi.cas.validator.payapply.PayApplyIsFreezeValidator;
import kd.fi.cas.validator.payapply.PayApplySaveValidator;

public class PayApplySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The field-key list is changed in place, so the framework also loads the payment-info
        // quotation field and every apply-entry property that the callbacks below read.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_quotation"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payapplyentry"));
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        if (variables.containsKey("entryPkValue")) {
            // Finds the header id that owns the payment-info row named by entryPkValue. The
            // handler returns null when no row matches, so an unknown entry id skips the status
            // check instead of failing.
            Long fid = DB.query(DBRouteConst.cas, "select fid from t_cas_payinfoentry where fentryid = ?", new Object[]{Long.valueOf(getOption().getVariableValue("entryPkValue"))}, new ResultSetHandler<Long>() {
                @Override
                public Long handle(ResultSet rs) throws Exception {
                    if (rs.next()) {
                        return rs.getLong("fid");
                    } else {
                        return null;
                    }
                }
            });
            if (fid != null) {
                // 校验“付款明细”状态是否为“排款”或者“下推付款”
                String sql = "update t_cas_payinfoentry set flastmodifytime = ? where fpaystatus = 'C' and fentryid = ?";
                // The update also acts as the status check. It changes flastmodifytime only on a
                // row whose fpaystatus is 'C', so the number of affected rows shows whether the
                // row is still in that state.
                int[] result = DB.executeBatch(DBRouteConst.cas,sql, Collections.singletonList(new Object[]{new Date(), Long.valueOf(getOption().getVariableValue("entryPkValue"))}));
                // executeBatch returns one count per parameter array. Anything other than exactly
                // one updated row means the row was not in status 'C', and the exception rolls
                // back and blocks the split.
                if (result.length < 1 || result[0] != 1) {
                    throw new KDBizException(ResManager.loadKDString("所选“付款明细”已完成“排款”或者“下推付款”，不允许拆分。", "PayApplyEntryEdit_3", "fi-cas-formplugin", new Object[0]));
                }
            }
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        // For each bill, fills e_payeename on rows whose payee type is company, whose name is
        // blank and whose bank account number is present. Rows that already have a name are never
        // overwritten.
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                String ePayeeName = payApplyEntry.get(rowIndex).getString("e_payeename");
                String ePayeeAccBankNum = payApplyEntry.get(rowIndex).getString("e_payeeaccbanknum");
                if (isCompany(payApplyEntry, rowIndex) && EmptyUtil.isBlank(ePayeeName) && EmptyUtil.isNotBlank(ePayeeAccBankNum)) {
                    QFilter qFilter = new QFilter("bankaccountnumber", "=", ePayeeAccBankNum);
                    // Loads only id and company of the am_accountbank record with that account
                    // number. If no record is found, acc is null and the row is left unchanged.
                    DynamicObject acc = BusinessDataServiceHelper.loadSingle("am_accountbank", "id,company", new QFilter[]{qFilter});
                    if (acc != null) {
                        Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                        // Copies the company name only when getUserAuthorityOrgs returns exactly
                        // one id. Zero or several ids leave the name blank.
                        if (ids.size() == 1) {
                            payApplyEntry.get(rowIndex).set("e_payeename", acc.get("company.name"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Collects the primary keys into a set, so each bill is loaded once, then reloads the
        // bills by key before the totals are checked.
        Set<Object> payAppIdSet = Arrays.stream(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toSet());
        DynamicObject[] casPayapplybills = BusinessDataServiceHelper.load(payAppIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
        // All three checks below use the first loaded bill's header amount and its two entry
        // collections.
        BigDecimal payeeamount = casPayapplybills[0].getBigDecimal("payeeamount");
        DynamicObjectCollection payEntry = casPayapplybills[0].getDynamicObjectCollection("cas_payapplyentry");
        DynamicObjectCollection payInfo = casPayapplybills[0].getDynamicObjectCollection("cas_payinfo");
        // 按拆分标识汇总申请明细收款金额
        Map<String, BigDecimal> payEntryMap = payEntry.stream().collect(Collectors.groupingBy(o -> o.getString("e_splitid"), Collectors.mapping(o -> o.getBigDecimal("e_payeeamount"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        // 排除作废
        Map<String, BigDecimal> payInfoMap = payInfo.stream()
                .filter(item -> {
                    // Payment-info rows whose entry_paystatus equals the CLANCEL value are dropped
                    // before grouping, so cancelled rows count toward neither the groups nor the
                    // total.
                    if (PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                        return false;
                    } else {
                        return true;
                    }
                })
                .collect(Collectors.groupingBy(o -> o.getString("entry_applyid"), Collectors.mapping(o -> o.getBigDecimal("entry_payeeamount"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        // Compares only the number of groups, not the keys. For example, two split ids in the
        // apply entries against payment rows under a single apply id fails here.
        if(payEntryMap.size()!=payInfoMap.size()) {
            throw new KDBizException(ResManager.loadKDString("付款明细收款金额合计必须等于收款总额", "PayApplyEntryEdit_15", "fi-cas-formplugin", new Object[0]));
        }
        BigDecimal e_payeeamount = payEntryMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo ignores scale, so 100.00 equals 100. Example: a header of 100 with apply rows
        // of 60 under split A and 40 under split B sums to 100 and passes.
        if (payeeamount.compareTo(e_payeeamount) != 0) {
            throw new KDBizException(ResManager.loadKDString("申请明细收款金额合计必须等于收款总额", "PayApplyEntryEdit_31", "fi-cas-formplugin", new Object[0]));
        }
        BigDecimal entry_payeeamount = payInfoMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // The same check for the non-cancelled payment-info rows. Rows of 70 and 20 against a
        // header of 100 sum to 90 and throw.
        if (payeeamount.compareTo(entry_payeeamount) != 0) {
            throw new KDBizException(ResManager.loadKDString("付款明细收款金额合计必须等于收款总额", "PayApplyEntryEdit_15", "fi-cas-formplugin", new Object[0]));
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Five validators are attached to this save operation.
        e.getValidators().add(new PayApplySaveValidator());
        e.getValidators().add(new PayApplyAmountValidator());
        e.getValidators().add(new QuotationEntryOpValidator());
        e.getValidators().add(new PayApplyEntryValidator());
        e.getValidators().add(new PayApplyIsFreezeValidator());
    }

    private boolean isCompany(DynamicObjectCollection payApplyEntry, int rowIndex) {
        // True only when the row's e_payeetype equals the COMPANY value of AsstActTypeEnum. The
        // begin-transaction fill-in uses it to skip other payee types.
        Object payeeType = payApplyEntry.get(rowIndex).get("e_payeetype");
        return AsstActTypeEnum.COMPANY.getValue().equals(payeeType);
    }

}
