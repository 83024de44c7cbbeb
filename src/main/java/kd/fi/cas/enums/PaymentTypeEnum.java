package kd.fi.cas.enums;

/**
 * 付款单入口（entrance）：按枚举名存储
 */
public enum PaymentTypeEnum {
    AP, // 应付业务
    OTR // 其他业务
}
