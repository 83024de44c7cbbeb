/*
 * Downloads bank journal entries for the organizations and bank accounts chosen on the first data
 * entity over a date range, and reports the outcome on the operation result.
 * beginOperationTransaction builds a BankJournalDownload request and passes it to
 * BankJournalDownloadService; any exception is logged and treated as an empty result. When nothing
 * was returned, checkPeriod first looks for organizations whose current period starts after the
 * begin date and reports those as closed. Otherwise the result is an "empty range" message, the
 * description of a single returned BankJournalDownIException, or success carrying the returned
 * ids.
 */
package kd.fi.cas.opplugin.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.BankJournalDownloadService;
import kd.fi.cas.exception.BankJournalDownIException;
import kd.fi.cas.pojo.BankJournalDownload;
import kd.fi.cas.util.DateUtils;

/**
 * 银行日记账下载 操作插件
 */
public class BankJournalDownloadOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BankJournalDownloadOp.class);
    /**
     * Index used to read each selected account row by property position rather than by name.
     */
    private static final Integer GET_ARRAY_INDEX = 2;
    private static final Integer INITIAL_CAPACITY = 10;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is read, so the organizations, accounts and dates of any
        // further entities are ignored.
        DynamicObject data = e.getDataEntities()[0];
        DynamicObjectCollection orgColl = data.getDynamicObjectCollection("org");
        List<Long> orgIds = orgColl.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toList());

        DynamicObjectCollection accounts = data.getDynamicObjectCollection("accountbank");
        List<Long> accountIds = accounts.stream().map(account -> account.getLong(GET_ARRAY_INDEX)).collect(Collectors.toList());

        Date beginDate = data.getDate("begindate");
        // The end date is passed through DateUtils.getDataFormat with false before it goes into
        // the request, while the begin date is used as entered.
        Date endDate = DateUtils.getDataFormat(data.getDate("enddate"), false);
        List<Object> ids = new ArrayList<>(INITIAL_CAPACITY);

        BankJournalDownload bjd = new BankJournalDownload().setOrgIds(orgIds).setAcctIds(accountIds).setBeginDate(beginDate).setEndDate(endDate);
        // A failed download is logged only. ids then stays empty, so control falls through to the
        // closed-period check and then to the "no transactions" message.
        try {
            ids.addAll(BankJournalDownloadService.getInstance().download(bjd));
        } catch (Exception exception) {
            logger.error(exception);
        }


        // checkPeriod returns true only after it has set a failure message itself, and then
        // nothing else is reported.
        if (checkPeriod(data, ids, beginDate)) {
            return;
        }

        if (ids.isEmpty()) {
            this.operationResult.setMessage(ResManager.loadKDString("日期范围内没有交易明细可下载为对银行日记账。", "BankJournalDownloadOp_0", "fi-cas-opplugin", new Object[0]));
            this.operationResult.setSuccess(false);
        } else if (ids.size() == 1 && ids.get(0) instanceof BankJournalDownIException) {
            BankJournalDownIException bankJournalDownIException = (BankJournalDownIException) ids.get(0);
            this.operationResult.setMessage(bankJournalDownIException.getDescription());
            this.operationResult.setSuccess(false);
        } else {
            this.operationResult.setSuccess(true);
            this.operationResult.setSuccessPkIds(ids);
        }
    }

    /**
     * Runs only when nothing was downloaded. It loads each selected organization's cash-management
     * setup and collects the names of organizations whose current period begins after the
     * requested begin date.
     */
    private Boolean checkPeriod(DynamicObject data, List<Object> ids, Date beginDate) {
        if (!ids.isEmpty()) {
            return false;
        }

        DynamicObjectCollection orgColl = data.getDynamicObjectCollection("org");
        List<Long> orgIds = orgColl.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toList());

        QFilter filter = new QFilter("org", "in", orgIds);
        DynamicObject[] initDays = BusinessDataServiceHelper.load("cas_cashmgtinit", "startperiod,currentperiod,org", new QFilter[]{filter});
        List<String> endPeriodOrg = new ArrayList<>(initDays.length);
        for (DynamicObject initDay : initDays) {
            Date currentPeriodBegin = initDay.getDate("currentperiod.begindate");
            // Organizations without a current period are never reported. A begin date equal to the
            // period start is not counted as closed.
            if (currentPeriodBegin != null && beginDate.compareTo(currentPeriodBegin) < 0) {
                String orgName = initDay.getString("org.name");
                endPeriodOrg.add(orgName);
            }
        }
        if (endPeriodOrg.size() > 0) {
            // The names are formatted from a List, so they appear in brackets, for example "[Org
            // A, Org B]".
            String error = String.format(ResManager.loadKDString("%1$s期间已结账。", "BankJournalDownloadOp_1", "fi-cas-opplugin", new Object[0]), endPeriodOrg);
            this.operationResult.setMessage(error);
            this.operationResult.setSuccess(false);
            return true;
        }
        return false;
    }
}
