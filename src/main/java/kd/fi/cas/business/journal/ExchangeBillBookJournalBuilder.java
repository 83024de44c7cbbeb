package kd.fi.cas.business.journal;

/**
 * 货币兑换单日记账：卖出账户记付款、买入账户记收款（见 BookJournalBuilder 对 cas_exchangebill 的处理）
 */
public class ExchangeBillBookJournalBuilder extends BookJournalBuilder {
}
