package kd.fi.cas.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 收款单模型常量
 */
public class ReceivingBillModel {
    /** 不回写源单的来源单据类型：交易明细、认领中心（另行回写）、收款单 */
    public static final List<String> NOT_WRITE_BACK_BILLS = Arrays.asList("bei_intelrec", "bei_transdetail", "cas_claimcenterbill", "cas_recbill");
}
