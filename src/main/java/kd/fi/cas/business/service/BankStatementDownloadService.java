/*
 * Creates bank statements from transaction details. download keeps the orgs whose initialization
 * flag is true and loads their details through loadDetails for the given accounts and date range.
 * It skips any detail that a statement already references by sourcebillid, then builds one
 * audited, unchecked statement per remaining detail. All statements are saved in a single call,
 * and their primary keys are returned.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 由交易明细（bei_transdetail_cas）下载银行对账单：组织、账户、交易日期范围内尚未下载过的明细各生成一张对账单
 */
public class BankStatementDownloadService {
    // 对账单来源：银企下载
    private static final String SOURCE_DOWNLOAD = "1";

    public List<Object> download(List<Long> orgIds, List<Long> acctIds, Date beginDate, Date endDate) {
        // 未结束出纳初始化的组织不下载
        Map<Long, Boolean> inited = SystemStatusCtrolHelper.isInitEnable(new HashSet<>(orgIds));
        // An org is kept only when its flag in the returned map is true.
        List<Long> initOrgIds = orgIds.stream().filter(inited::get).collect(Collectors.toList());
        List<DynamicObject> statements = new ArrayList<>(16);
        // Details arrive sorted by bizdate, so statements are built and saved in date order.
        for (DynamicObject detail : loadDetails(initOrgIds, acctIds, beginDate, endDate)) {
            // One existence query runs per detail. This is what makes a repeated download over the
            // same range add no duplicate statements.
            if (QueryServiceHelper.exists("cas_bankstatement", new QFilter[]{new QFilter("sourcebillid", "=", detail.getPkValue())})) {
                continue;
            }
            DynamicObject statement = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement");
            DynamicObject org = detail.getDynamicObject("company");
            statement.set("org", org);
            statement.set("billno", detail.getString("billno"));
            statement.set("accountbank", detail.get("accountbank"));
            statement.set("currency", detail.get("currency"));
            statement.set("bizdate", detail.getDate("bizdate"));
            // The period is resolved from the detail's company and transaction date.
            statement.set("period", PeriodHelper.getPeriodByDate(org.getLong("id"), detail.getDate("bizdate")));
            statement.set("description", detail.get("description"));
            statement.set("debitamount", detail.getBigDecimal("debitamount"));
            statement.set("creditamount", detail.getBigDecimal("creditamount"));
            // The direction is 1 when the debit is nonzero and 2 otherwise. Example: debit 0 and
            // credit 80 give 2, and debit 50 gives 1.
            statement.set("direction", detail.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) != 0 ? 1 : 2);
            statement.set("balanceamt", detail.get("transbalance"));
            statement.set("oppunit", detail.get("oppunit"));
            statement.set("oppaccountnumber", detail.get("oppbanknumber"));
            statement.set("oppbank", detail.get("oppbank"));
            statement.set("bankdetailno", detail.get("detailid"));
            statement.set("ischeck", false);
            statement.set("isvalid", true);
            // Statements are created already audited and unchecked, with the detail id kept as the
            // source for the duplicate test.
            statement.set("billstatus", BillStatusEnum.AUDIT.getValue());
            statement.set("source", SOURCE_DOWNLOAD);
            statement.set("sourcebillid", detail.getPkValue());
            statement.set("createtime", new Date());
            statements.add(statement);
        }
        List<Object> ids = new ArrayList<>(statements.size());
        // Keys are collected in the order the save call returns the saved objects.
        for (Object saved : SaveServiceHelper.save(statements.toArray(new DynamicObject[0]))) {
            ids.add(((DynamicObject) saved).getPkValue());
        }
        return ids;
    }

    /**
     * 组织、账户、交易日期范围内的交易明细
     */
    public static DynamicObject[] loadDetails(List<Long> orgIds, List<Long> acctIds, Date beginDate, Date endDate) {
        // Both date bounds are inclusive, and the org and account lists act as IN filters.
        QFilter filter = new QFilter("company", "in", orgIds).and(new QFilter("accountbank", "in", acctIds))
                .and(new QFilter("bizdate", ">=", beginDate)).and(new QFilter("bizdate", "<=", endDate));
        // The selected fields are exactly those download reads, so any new detail field used there
        // must be added to this list.
        return BusinessDataServiceHelper.load("bei_transdetail_cas", "id,billno,company,accountbank,currency,bizdate,description,"
                + "debitamount,creditamount,transbalance,oppunit,oppbanknumber,oppbank,detailid", new QFilter[]{filter}, "bizdate");
    }
}
