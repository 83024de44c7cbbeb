/*
 * Sets the isvalid flag on bank journal entries before the save transaction runs. First it
 * collects the bank account id of every entry and fetches each account's opening organization in
 * one query. Then, for each entry, it uses the account's opening organization in place of the
 * entry's own organization when one exists. For that organization it gets a
 * BalanceAccHelper.balanceAcc result, fetched once per organization and reused from a map.
 * RecDecInitHelper.getValidByRecEdc turns the organization, that result and the entry's bookdate
 * into the flag.
 */
package kd.fi.cas.opplugin.journal;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行日记账  保存操作
 */
public class BankJournalSaveOp extends AbstractOperationServicePlugIn {
  private static final Log logger = LogFactory.getLog(BankJournalSaveOp.class);

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    logger.info("===BankJournalSaveOp==save bank journal");
    // 获得  银行的  openorgid
    Set<Long> acctIds = new HashSet<>(e.getDataEntities().length);
    for (DynamicObject info : e.getDataEntities()) {
      Long accId = null;
      // accountbank may hold either a loaded DynamicObject or a bare id, so both forms are turned
      // into an account id.
      if (info.get("accountbank") != null && info.get("accountbank") instanceof DynamicObject) {
        DynamicObject acc = info.getDynamicObject("accountbank");
        accId = acc.getLong("id");
      } else
        accId = info.getLong("accountbank");
      acctIds.add(accId);
    }
    Map<Long, Long> acctId_openOrgId = new HashMap<>(acctIds.size());
    // The query is skipped when no account ids were collected. try-with-resources closes the
    // DataSet after it has been read.
    if (acctIds.size() > 0) {
      QFilter qFilter = new QFilter("id", "in", acctIds);
      try (DataSet ds = QueryServiceHelper.queryDataSet("queryAcctBank",
              "bd_accountbanks", "id,openorg", new QFilter[]{qFilter}, null)) {
        while (ds.hasNext()) {
          Row row = ds.next();
          acctId_openOrgId.put(row.getLong("id"), row.getLong("openorg"));
        }
      }
    }

    Map<Long, DynamicObject> orgId_recEdc = new HashMap<>(16);
    for (DynamicObject info : e.getDataEntities()) {
      Long orgId = null;
      if (info.get("org") != null && info.get("org") instanceof DynamicObject) {
        DynamicObject org = info.getDynamicObject("org");
        orgId = org.getLong("id");
      } else
        orgId = info.getLong("org");

      Long accId = null;
      // The account id is worked out again in the same way so it can be matched against the
      // opening organizations fetched above.
      if (info.get("accountbank") != null && info.get("accountbank") instanceof DynamicObject) {
        DynamicObject acc = info.getDynamicObject("accountbank");
        accId = acc.getLong("id");
      } else
        accId = info.getLong("accountbank");

      Date bizDate = info.getDate("bookdate");
      // An account whose opening organization is found and non-empty overrides the entry's
      // organization for the validity check.
      if (accId != null && EmptyUtil.isNoEmpty(acctId_openOrgId.get(accId))) {
        orgId = acctId_openOrgId.get(accId);
      }

      DynamicObject balanceAcc;
      // Entries that share an organization reuse one balanceAcc result within this call. A null
      // organization id is also cached under the key null.
      if (orgId_recEdc.containsKey(orgId)) {
        balanceAcc = orgId_recEdc.get(orgId);
      }
      else {
        balanceAcc = BalanceAccHelper.balanceAcc(orgId);
        orgId_recEdc.put(orgId,balanceAcc);
      }
      // 是否有效
      info.set("isvalid", RecDecInitHelper.getValidByRecEdc(orgId, balanceAcc, bizDate));
    }
  }
}
