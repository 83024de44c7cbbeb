package kd.fi.cas.business.journal;

/**
 * 收款单登记日记账：按收款单的实收金额、收款账户登记收入方向的日记账
 */
public class RecBillBookJournalbuilder extends BookJournalBuilder {
}
