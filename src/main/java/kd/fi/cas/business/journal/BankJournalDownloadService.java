/*
 * One shared instance serves all callers. The service first checks that every requested org has
 * finished cashier initialization. It then reads the transaction details for the requested orgs,
 * accounts and date range, builds one bank journal for each detail that has no journal yet, and
 * saves them all in one batch. The result holds either the saved journal ids or a single exception
 * object naming the uninitialized orgs, so callers must check the element type.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BankStatementDownloadService;
import kd.fi.cas.exception.BankJournalDownIException;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.BankJournalDownload;

/**
 * 由交易明细下载银行日记账：尚未生成日记账的明细各生成一张（来源：交易明细生成）；
 * 有组织未结束出纳初始化时返回一个 BankJournalDownIException
 */
public class BankJournalDownloadService {
    private static final BankJournalDownloadService INSTANCE = new BankJournalDownloadService();
    private static final String DETAIL = "bei_transdetail_cas";
    // 日记账来源：交易明细生成
    private static final String SOURCE_DETAIL = "5";

    public static BankJournalDownloadService getInstance() {
        return INSTANCE;
    }

    public List<Object> download(BankJournalDownload bjd) {
        Map<Long, Boolean> inited = SystemStatusCtrolHelper.isInitEnable(new HashSet<>(bjd.getOrgIds()));
        // Any uninitialized org stops the whole download before any detail is read.
        List<Long> notInit = bjd.getOrgIds().stream().filter(o -> !inited.get(o)).collect(Collectors.toList());
        if (!notInit.isEmpty()) {
            String names = QueryServiceHelper.query("bos_org", "name", new QFilter[]{new QFilter("id", "in", notInit)})
                    .stream().map(o -> o.getString("name")).collect(Collectors.joining(","));
            return Collections.singletonList(new BankJournalDownIException(String.format(ResManager.loadKDString(
                    "请先完成组织 %s 的出纳初始化再下载银行日记账。", "BankJournalDownloadService_0", "fi-cas-business", new Object[0]), names)));
        }
        List<DynamicObject> journals = new ArrayList<>(16);
        for (DynamicObject detail : BankStatementDownloadService.loadDetails(bjd.getOrgIds(), bjd.getAcctIds(), bjd.getBeginDate(), bjd.getEndDate())) {
            // The check runs once per detail on source type and id, so repeated downloads over the
            // same range do not create duplicate journals.
            if (QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{new QFilter("sourcebilltype", "=", DETAIL),
                    new QFilter("sourcebillid", "=", detail.getPkValue())})) {
                continue;
            }
            DynamicObject org = detail.getDynamicObject("company");
            BigDecimal debit = detail.getBigDecimal("debitamount");
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
            journal.set("org", org);
            journal.set("accountbank", detail.get("accountbank"));
            journal.set("currency", detail.get("currency"));
            journal.set("bizdate", detail.getDate("bizdate"));
            journal.set("bookdate", detail.getDate("bizdate"));
            // The booking date and the period both follow the detail's business date, and the
            // period is resolved for each detail's company.
            journal.set("period", PeriodHelper.getPeriodByDate(org.getLong("id"), detail.getDate("bizdate")));
            journal.set("description", detail.get("description"));
            // 银行付出（借方）记日记账贷方，银行收入（贷方）记日记账借方
            journal.set("direction", debit.compareTo(BigDecimal.ZERO) != 0 ? "2" : "1");
            journal.set("debitamount", detail.getBigDecimal("creditamount"));
            journal.set("creditamount", debit);
            journal.set("oppunit", detail.get("oppunit"));
            journal.set("oppacctnumber", detail.get("oppbanknumber"));
            journal.set("oppbank", detail.get("oppbank"));
            journal.set("isvalid", true);
            journal.set("source", SOURCE_DETAIL);
            // These source fields are what the existence check reads on the next download.
            journal.set("sourcebilltype", DETAIL);
            journal.set("sourcebillid", detail.getPkValue());
            journal.set("sourcebillnumber", detail.getString("billno"));
            journals.add(journal);
        }
        List<Object> ids = new ArrayList<>(journals.size());
        // The ids are read from the saved objects that the save call returns.
        for (Object saved : SaveServiceHelper.save(journals.toArray(new DynamicObject[0]))) {
            ids.add(((DynamicObject) saved).getPkValue());
        }
        return ids;
    }
}
