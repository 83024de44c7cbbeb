package kd.fi.cas.business.journal;

/**
 * 付款单登记日记账：按付款单的实付金额、付款账户登记支出方向的日记账（见 BookJournalBuilder 对 cas_paybill 的处理）
 */
public class PaymentBillBookJournalBuilder extends BookJournalBuilder {
}
