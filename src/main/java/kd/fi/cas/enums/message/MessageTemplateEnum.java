/*
 * Lists message template codes used to notify about returns, refunds and re-notes of pay bills and
 * agent payment bills, three events for each bill type.
 */
package kd.fi.cas.enums.message;

/**
 * 消息模板编码
 */
public enum MessageTemplateEnum {
    CAS_PAYBILL_BITBACK("cas_paybill_bitback"), // 付款单退单
    CAS_AGENTPAYBILL_BITBACK("cas_agentpaybill_bitback"), // 代发单退单
    CAS_PAYBILL_REFUND("cas_paybill_refund"), // 付款单退款
    CAS_PAYBILL_RENOTE("cas_paybill_renote"), // 付款单退票
    CAS_AGENTPAYBILL_REFUND("cas_agentpaybill_refund"), // 代发单退款
    CAS_AGENTPAYBILL_RENOTE("cas_agentpaybill_renote"); // 代发单退票

    private final String value;

    MessageTemplateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
