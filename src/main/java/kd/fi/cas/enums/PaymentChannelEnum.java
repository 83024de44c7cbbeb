package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付渠道
 */
public enum PaymentChannelEnum {
    BEI("bei", "银企互联", "PaymentChannelEnum_0"),
    ONLINEBANK("onlinebank", "网上银行", "PaymentChannelEnum_1"),
    COUNTER("counter", "柜台", "PaymentChannelEnum_2");

    private final String value;
    private final String name;
    private final String resId;

    PaymentChannelEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    // 按支付渠道值取名称
    public static String getName(String value) {
        for (PaymentChannelEnum channel : values()) {
            if (channel.value.equals(value)) {
                return ResManager.loadKDString(channel.name, channel.resId, "fi-cas-business", new Object[0]);
            }
        }
        return null;
    }
}
