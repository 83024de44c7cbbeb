/*
 * Reads three boolean switches from SystemParameterHelper, each under a fixed key and with a null
 * organization, so the values do not depend on organization.
 */
package kd.fi.cas.helper;

/**
 * 扩展配置（系统配置项）
 */
public class ExtendConfigHelper {

    /** 仅设置了启用期间（未开始当前期间）时按启用期间校验 */
    public static boolean isInitOnlySet() {
        return isTrue("cas.initonlyset");
    }

    /** 取消认领通知时是否发送消息 */
    public static boolean shouldSendCancelClaimMsg() {
        return isTrue("cas.sendcancelclaimmsg");
    }

    /** 余额调节表是否从余额模型取余额 */
    public static boolean useBalanceModel() {
        return isTrue("cas.usebalancemodel");
    }

    /** 配置项不分组织，按出纳参数读取 */
    private static boolean isTrue(String key) {
        return SystemParameterHelper.getParameterBoolean(null, key);
    }
}
