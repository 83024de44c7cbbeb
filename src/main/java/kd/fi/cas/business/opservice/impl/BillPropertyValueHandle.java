/*
 * Fills two source-entity fields on a receipt or payment bill when the object is constructed,
 * without overwriting values already present.
 */
package kd.fi.cas.business.opservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasHelper;

/**
 * 收付款单保存、提交时统一填充的默认字段：往来户及往来账户的来源实体
 */
public class BillPropertyValueHandle {

    public BillPropertyValueHandle(DynamicObject bill) {
        // 付款单的往来方是收款人，收款单的往来方是付款人
        String party = "cas_paybill".equals(bill.getDataEntityType().getName()) ? "payee" : "payer";
        String partyType = bill.getString(party + "type");
        // formid copies the party type only when the type is set and formid is blank.
        if (CasHelper.isNotEmpty(partyType) && CasHelper.isEmpty(bill.getString(party + "formid"))) {
            bill.set(party + "formid", partyType);
        }
        Object acctBank = bill.get(party + "acctbank");
        // An account value of 0 counts as unset. Only a set account with a blank accformid gets
        // bd_accountbanks.
        if (CasHelper.isNotEmpty(acctBank) && !"0".equals(String.valueOf(acctBank))
                && CasHelper.isEmpty(bill.getString(party + "accformid"))) {
            bill.set(party + "accformid", "bd_accountbanks");
        }
    }
}
