package kd.fi.cas.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 退款退票常量
 */
public class RefundConstants {
    /** 上游交易单据（采购订单、外协加工合同、采购合同）：其付款单只允许全额退款退票 */
    public static final List<String> TRADE_BILL_TYPE = Arrays.asList("pm_purorderbill", "sctm_scpo", "conm_purcontract");
}
