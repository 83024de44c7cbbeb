/*
 * Shared checks for receipt and payment bills. Most methods return a localized message when a
 * check fails, and null or an empty string when it passes, so callers test the result instead of
 * catching exceptions. setPropMustInput changes the metadata property instead, and bankNumberCheck
 * strips whitespace.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.helper.AgentPayBillHelper;

/**
 * 收付单据的通用校验
 */
public class CheckUtils {

    // 设置字段必录
    public static void setPropMustInput(DynamicObject info, boolean mustInput, String prop) {
        DynamicProperty property = info.getDataEntityType().getProperty(prop);
        // Unknown property names are ignored.
        if (property != null) {
            property.setMustInput(mustInput);
        }
    }

    // 校验字段必录，返回所有未录入字段的提示，全部已录入时返回空串
    public static String checkEmpty(DynamicObject info, List<String> selector) {
        StringBuilder msg = new StringBuilder();
        for (String field : selector) {
            // Each field is looked up first among the entry collections; a field found in no entry
            // is treated as a header field.
            DynamicObjectCollection rows = getEntryRows(info, field);
            if (rows == null) {
                // Emptiness follows EmptyUtil, so a zero amount counts as missing, just like null
                // or blank text.
                if (EmptyUtil.isEmpty(info.get(field))) {
                    msg.append(String.format(ResManager.loadKDString("%s不能为空。", "CheckUtils_0", "fi-cas-common", new Object[0]), field)).append('\n');
                }
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                if (EmptyUtil.isEmpty(rows.get(i).get(field))) {
                    // Row numbers are shown 1-based, and the raw field key, not a display name,
                    // fills the message.
                    msg.append(String.format(ResManager.loadKDString("分录第%1$s行：%2$s不能为空。", "CheckUtils_1", "fi-cas-common", new Object[0]), i + 1, field)).append('\n');
                }
            }
        }
        return msg.toString();
    }

    // 单头金额须等于分录金额之和，不等时返回提示
    public static String checkAmtEqualEAmt(DynamicObject bill, String amount, String eAmount) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        BigDecimal eAmountSum;
        // Encrypted agent pay bills store entry amounts as strings, which must be decoded before
        // they are summed.
        if ("cas_agentpaybill".equals(bill.getDataEntityType().getName()) && bill.getBoolean("isencryption")) {
            eAmountSum = entry.stream().map(v -> AgentPayBillHelper.decodeAmount(v.getString(eAmount)))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            eAmountSum = entry.stream().map(v -> v.getBigDecimal(eAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // compareTo ignores scale, so 10.0 and 10.00 count as equal.
        if (eAmountSum.compareTo(bill.getBigDecimal(amount)) != 0) {
            return ResManager.loadKDString("付款金额与明细分录中金额之和不一致，请检查修改后再提交。", "CheckUtils_8", "fi-cas-common", new Object[0]);
        }
        return null;
    }

    // 收付款类型的业务类型必填，为空时返回提示（收款单及收款变更单看收款类型）
    public static String checkBizType(DynamicObject bill) {
        // Any entity whose name starts with cas_recbill uses receivingtype; all others use
        // paymenttype.
        boolean isRec = bill.getDataEntityType().getName().startsWith("cas_recbill");
        DynamicObject type = bill.getDynamicObject(isRec ? "receivingtype" : "paymenttype");
        if (type != null && StringUtils.isNotEmpty(type.getString("biztype"))) {
            return null;
        }
        return isRec
                ? ResManager.loadKDString("收款类型的业务类型为空，请先维护收款类型的业务类型。", "CheckUtils_7", "fi-cas-common", new Object[0])
                : ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。", "CheckUtils_6", "fi-cas-common", new Object[0]);
    }

    // 去掉银行账号中的空白字符
    public static String bankNumberCheck(String bankNumber) {
        // Removes ASCII whitespace and the full-width space U+3000; null passes through unchanged.
        return bankNumber == null ? null : bankNumber.replaceAll("[\\s\\u3000]", "");
    }

    // 字段所在分录的行，单头字段返回 null
    private static DynamicObjectCollection getEntryRows(DynamicObject info, String field) {
        // Returns the first entry collection that declares the field, so a key present in two
        // entries is checked only in the first.
        for (IDataEntityProperty p : info.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return info.getDynamicObjectCollection(p.getName());
            }
        }
        return null;
    }
}
