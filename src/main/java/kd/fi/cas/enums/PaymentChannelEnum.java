/*
 * Maps payment channels to stored codes and returns each channel's localized display name.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付渠道
 */
public enum PaymentChannelEnum {
    BEI("bei", "银企互联"),
    ONLINEBANK("onlinebank", "网上银行"),
    COUNTER("counter", "柜台");

    private final String value;
    private final String name;

    PaymentChannelEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    // 按支付渠道值取名称
    public static String getName(String value) {
        for (PaymentChannelEnum channel : values()) {
            if (channel.value.equals(value)) {
                // The name is loaded from fi-cas-business under PaymentChannelEnum_ plus the
                // ordinal, so reordering constants changes the resource key used.
                return ResManager.loadKDString(channel.name, "PaymentChannelEnum_" + channel.ordinal(), "fi-cas-business", new Object[0]);
            }
        }
        // A code matching no channel, including null, returns null.
        return null;
    }
}
