/*
 * Downloads bank statements for the organisations, bank accounts and date range held on the
 * operation's first data entity, inside the operation transaction. Organisation ids and account
 * ids are gathered, and organisations without a finished cashier initialisation are found and
 * named in a warning. The download itself is delegated to BankStatementDownloadService, and the
 * ids it returns decide whether the operation succeeds. The warning is reported in both cases, on
 * its own on success and followed by a "nothing to download" message on failure.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BankStatementDownloadService;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Description: 下载银行对账单
 */
public class BankStatementDownloadOp extends AbstractOperationServicePlugIn {


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // Only the first data entity is read, so one operation call covers a single download
        // request.
        DynamicObject data = args.getDataEntities()[0];
        List<Long> orgIDs = new ArrayList<>();
        DynamicObjectCollection orgCol = data.getDynamicObjectCollection("org");
        for (DynamicObject org : orgCol){
            // The organisation field is a multi-select base-data collection, so each row holds the
            // selected organisation id under fbasedataid_id.
            orgIDs.add(org.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection accts = data.getDynamicObjectCollection("accountbank");
        List<Long> acctIDs = new ArrayList<>(accts.size());
        for(int i=0; i<accts.size(); i++){
            // Each account row's id is read by property index 2 rather than by name, so a change
            // to the row's property order changes what is collected here.
            acctIDs.add(accts.get(i).getLong(2));
        }
        Date beginDate = data.getDate("begindate");
        Date endDate = data.getDate("enddate");
        endDate = DateUtils.getDataFormat(endDate, false);
        //获取组织是否完成出纳初始化的信息
        String noCasInitTips=getCasInitTips(orgIDs);
        List<Object> ids = new ArrayList<>(10);
        //银行对账单符合条件的全部明细进行下载
        BankStatementDownloadService service = new BankStatementDownloadService();
        ids.addAll(service.download(orgIDs, acctIDs, beginDate, endDate));
        // An empty id list is treated as a failed operation, and the warning is prepended to the
        // "no transaction details in range" message.
        if(ids.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append(noCasInitTips);
            sb.append(ResManager.loadKDString("日期范围内没有交易明细可下载为对账单。", "BankStatementDownloadOp_0", "fi-cas-opplugin", new Object[0]));
            this.operationResult.setMessage(sb.toString());
            operationResult.setSuccess(false);
        }else{
            this.operationResult.setMessage(noCasInitTips);
            operationResult.setSuccess(true);
            // Returned ids become the success primary keys, which lets the caller find the created
            // statements.
            operationResult.setSuccessPkIds(ids);
        }
    }

    /**
     * Returns an empty string when the status map is empty or every organisation is initialised;
     * otherwise it returns one formatted line naming the organisations still pending.
     */
    private String getCasInitTips(List<Long> orgIDs) {
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet(orgIDs));
        Set<Long> noCasInit = new HashSet<>();
        String noCasInitTips="";
        if(EmptyUtil.isNoEmpty(casInitMap)){
            for(long item : orgIDs){
                DynamicObject casInit=casInitMap.get(String.valueOf(item));
                // An organisation counts as not initialised if it has no status record, no start
                // period, or isfinishinit is false.
                if(EmptyUtil.isEmpty(casInit) || EmptyUtil.isEmpty(casInit.getDynamicObject("startperiod")) || !casInit.getBoolean("isfinishinit")){
                    noCasInit.add(item);
                }
            }
            if(EmptyUtil.isNoEmpty(noCasInit)){
                QFilter qFilter = new QFilter("id", "in" ,noCasInit);
                DynamicObjectCollection bosOrgs = QueryServiceHelper.query("bos_org", "name, number", qFilter.toArray());
                StringBuilder sb = new StringBuilder();
                if(EmptyUtil.isNoEmpty(bosOrgs)){
                    for(DynamicObject item : bosOrgs){
                        sb.append(item.getString("name"));
                        sb.append(",");
                    }
                }
                if(EmptyUtil.isNoEmpty(sb)){
                    String temp=ResManager.loadKDString( "请先完成组织 %s 的出纳初始化再下载银行对账单。\r\n",
                            "BankStatementDownloadOp_1", "fi-cas-opplugin", new Object[0]);
                    // The loop leaves a trailing comma, so the last character is cut off. For
                    // example, names A and B build "A,B," and the message receives "A,B".
                    noCasInitTips=String.format(temp,sb.substring(0, sb.length() - 1));
                }
            }
        }
        return noCasInitTips;
    }
}
