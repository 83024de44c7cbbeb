package kd.fi.cas.consts;

/**
 * 付款单单据类型（bos_billtype）的预置 id
 */
public class BillTypeConstants {
    // 采购付款
    public static final Long PAYBILL_PUR = 601L;
    // 其他付款
    public static final Long PAYBILL_OTR = 602L;
    // 现金存取
    public static final Long PAYBILL_CASH = 603L;
    // 同名转账
    public static final Long PAYBILL_SYN = 604L;
    // 跨主体调拨
    public static final Long PAYBILL_SPAN = 605L;
    // 数币钱包付款
    public static final Long PAYBILL_DCEP = 606L;
}
