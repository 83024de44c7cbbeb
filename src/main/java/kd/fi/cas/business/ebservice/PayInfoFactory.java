/*
 * Builds bank-side bills from payment or agent-pay bills by copying same-named fields, one output
 * bill per input bill in input order; nothing here saves them. Both public methods go through
 * newBankBill, which gives each copy a fresh global id and links it back to its source bill. The
 * agent-pay path then copies each entry row as well. The field arrays are the contract: every name
 * in them must exist, with a compatible type, on both the source and the target entity.
 */
package kd.fi.cas.business.ebservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 由付款单、代发单生成提交银企互联的银行付款单（bei_bankpaybill）、银行代发单（bei_bankagentpay）
 */
public class PayInfoFactory {
    private static final String[] PAY_FIELDS = {"org", "bizdate", "payeracctbank", "currency", "actpayamt", "settletype",
            "payeetype", "payee", "payeename", "payeebanknum", "payeebankname", "recaccbankname", "recprovince", "reccity",
            "reccountry", "usage", "description", "urgentflag", "isdiffcur", "dpcurrency", "dpamt", "agreedrate",
            "fee", "feepayer", "feeactbank", "feecurrency", "iscrosspay", "crosstrantype", "paymethod", "transtype"};
    /**
     * Header totals such as payamount and count are copied as they stand and are not recomputed
     * from the entry rows.
     */
    private static final String[] AGENT_FIELDS = {"org", "bizdate", "payeracctbank", "currency", "payamount", "count",
            "settletype", "description", "urgentflag", "isdiffcur", "dpcurrency", "dpamt", "fee", "feeactbank", "feecurrency",
            "iscrosspay", "paymethod", "transtype"};
    private static final String[] AGENT_ENTRY_FIELDS = {"payeename", "payeeacctbank", "payeebanknumber", "payeebankname",
            "payeebank", "e_amount", "e_fee", "e_remark", "certnum"};

    public static List<DynamicObject> transPayBillToBankPayBill(List<DynamicObject> payBills) {
        List<DynamicObject> bankBills = new ArrayList<>(payBills.size());
        for (DynamicObject payBill : payBills) {
            bankBills.add(newBankBill("bei_bankpaybill", payBill, PAY_FIELDS));
        }
        return bankBills;
    }

    public static List<DynamicObject> transAgentPayBillToBankBill(List<DynamicObject> agentBills) {
        List<DynamicObject> bankBills = new ArrayList<>(agentBills.size());
        for (DynamicObject agentBill : agentBills) {
            DynamicObject bankBill = newBankBill("bei_bankagentpay", agentBill, AGENT_FIELDS);
            DynamicObjectCollection rows = bankBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : agentBill.getDynamicObjectCollection("entry")) {
                DynamicObject bankRow = rows.addNew();
                for (String field : AGENT_ENTRY_FIELDS) {
                    bankRow.set(field, row.get(field));
                }
                // Keeps the source row's primary key so each bank row can be traced to the
                // agent-pay row it came from.
                bankRow.set("sourceentryid", row.getPkValue());
            }
            bankBills.add(bankBill);
        }
        return bankBills;
    }

    private static DynamicObject newBankBill(String entity, DynamicObject bill, String[] fields) {
        DynamicObject bankBill = BusinessDataServiceHelper.newDynamicObject(entity);
        // A new id is generated on every call, so converting the same bill twice yields two
        // distinct bank bills.
        bankBill.set("id", DBServiceHelper.genGlobalLongId());
        for (String field : fields) {
            bankBill.set(field, bill.get(field));
        }
        bankBill.set("sourcebillid", bill.getPkValue());
        // Source links are set after the field copy, so a same-named field in the arrays could not
        // overwrite them.
        bankBill.set("sourcebilltype", bill.getDataEntityType().getName());
        bankBill.set("sourcebillno", bill.getString("billno"));
        return bankBill;
    }
}
