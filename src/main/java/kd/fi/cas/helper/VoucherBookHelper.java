/*
 * Works on general ledger vouchers in three ways. It reverses a set of vouchers and reads back the
 * reversing vouchers, and it checks whether any voucher is unposted. It also reports, per bill,
 * whether a reversing voucher of that bill's voucher is still in status A. Each method runs plain
 * queries against gl_voucher and links reversing vouchers to their originals through the
 * sourcebill field.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证（gl_voucher）冲销与状态检查
 */
public class VoucherBookHelper {

    private static final String VOUCHER = "gl_voucher";

    /**
     * 冲销凭证，返回生成的红冲凭证id
     */
    public static List<Long> reverseVoucher(Set<Long> voucherIds, Object voucerOp) {
        List<Long> reverseIds = new ArrayList<>();
        // Null or empty input returns an empty list without running the operation.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return reverseIds;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("handtype", Boolean.FALSE.toString());
        if (voucerOp != null) {
            option.setVariableValue("voucerOp", voucerOp.toString());
        }
        OperateServiceHelper.execOperate("voucheragainst", VOUCHER, voucherIds.toArray(), option);
        // Reversing vouchers are found through a sourcebill that points at an original, so this
        // query must run after the operation. It also returns reversing vouchers made earlier for
        // the same originals.
        QFilter filter = new QFilter("isreverse", "=", Boolean.TRUE).and(new QFilter("sourcebill", "in", voucherIds));
        for (DynamicObject row : QueryServiceHelper.query(VOUCHER, "id", filter.toArray())) {
            reverseIds.add(row.getLong("id"));
        }
        return reverseIds;
    }

    /**
     * 凭证中是否存在未过账的凭证
     */
    public static boolean checkVoucherIsPost(Set<Long> voucherIds) {
        QFilter filter = new QFilter("id", "in", voucherIds);
        // Returns true as soon as one loaded voucher is not posted; ids with no voucher are
        // ignored.
        return QueryServiceHelper.query(VOUCHER, "id,ispost", filter.toArray()).stream()
                .anyMatch(row -> !row.getBoolean("ispost"));
    }

    /**
     * 单据id -> 单据凭证的红冲凭证是否还未提交（冲销未完成）
     */
    public static Map<Object, Boolean> checkVoucherNotSubmit(Set<Object> billIds, String billEntity) {
        Map<Object, Boolean> result = new HashMap<>(billIds.size());
        // Bill ids are indexed by text so that the long sourcebill read from a voucher maps back
        // to the caller's original id object, whatever its type.
        Map<String, Object> billIdByText = new HashMap<>(billIds.size());
        for (Object billId : billIds) {
            result.put(billId, Boolean.FALSE);
            billIdByText.put(String.valueOf(billId), billId);
        }
        QFilter billFilter = new QFilter("sourcebilltype", "=", billEntity).and(new QFilter("sourcebill", "in", billIds));
        Map<Long, Object> billIdByVoucher = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(VOUCHER, "id,sourcebill", billFilter.toArray())) {
            billIdByVoucher.put(row.getLong("id"), billIdByText.get(String.valueOf(row.getLong("sourcebill"))));
        }
        // Bills with no voucher stay false, and when no bill has a voucher the second query is
        // skipped.
        if (billIdByVoucher.isEmpty()) {
            return result;
        }
        QFilter reverseFilter = new QFilter("isreverse", "=", Boolean.TRUE)
                .and(new QFilter("sourcebill", "in", billIdByVoucher.keySet()))
                .and(new QFilter("billstatus", "=", "A"));
        for (DynamicObject row : QueryServiceHelper.query(VOUCHER, "sourcebill", reverseFilter.toArray())) {
            // A bill is set to true when any reversing voucher of any of its vouchers has status
            // A.
            result.put(billIdByVoucher.get(row.getLong("sourcebill")), Boolean.TRUE);
        }
        return result;
    }
}
