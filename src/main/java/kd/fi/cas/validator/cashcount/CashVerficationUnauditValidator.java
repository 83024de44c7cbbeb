/*
 * Blocks unaudit of cash verification bills that already have a voucher. For each bill,
 * getVoucherStatus finds ai_daptracker rows whose sourcebillid is the bill id and whose bill type
 * is cas_cash_verification. It then loads the gl_voucher each row references, and the first
 * voucher found counts as proof that a voucher was generated.
 */
package kd.fi.cas.validator.cashcount;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CashVerficationUnauditValidator extends AbstractValidator  {

    @Override
    public void validate() {

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject ojb = data.getDataEntity();
            long pk = ojb.getLong("id");
            String vStatus = getVoucherStatus(pk);
            // Only null-ness matters here: the status text is never compared, so any voucher found
            // blocks the unaudit.
            if (vStatus != null) {
                this.addErrorMessage(data, ResManager.loadKDString("已生成凭证，无法反审核，请先删除凭证。", "CashVerficationUnauditValidator_2", "fi-cas-opplugin", new Object[0]));
            }

        }
    }

    private String getVoucherStatus(long pk) {

        String status = null;
        List<QFilter> filterList = new ArrayList<QFilter>();
        filterList.add(new QFilter("sourcebillid", "=", pk));
        filterList.add(new QFilter("billType", "=", "cas_cash_verification"));
        DynamicObject[] trackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid", filterList.toArray(new QFilter[0]));
        for (DynamicObject tracker : trackers) {
            long voucherid = tracker.getLong("voucherid");
            // A null result is skipped so the next tracker row is tried, and the first non-null
            // voucher ends the search.
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherid, "gl_voucher", "voucherid, billstatus, ischeck");

            if (voucher != null) {
                status = voucher.getString("billstatus");
                break;
            }

        }
        return status;
    }
}
