/*
 * Reads whether an org's system parameter requires the payment account to belong to the company; a
 * null org gives false without the parameter being read.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PaymentQueryHelper {

    /**
     * 按组织的系统参数判断是否校验付款账户（付款银行账户须为本公司账户）
     */
    public static boolean isCheckOurAccBySysParam(DynamicObject org, DynamicObject settleType) {
        return org != null && SystemParameterHelper.getParameterBoolean(org.getLong("id"), "checkouracc");
    }
}
