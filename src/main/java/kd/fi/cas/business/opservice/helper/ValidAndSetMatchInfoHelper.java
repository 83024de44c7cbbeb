/*
 * Resolves the counterparty of a flow-generated receipt or payment by name within the given
 * counterparty type, returning an error message or an empty string. In write mode it also stores
 * the type and, on a unique hit, the id, number and name. In validate-only mode the bill is left
 * unchanged.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 流水生成的收付款单：按对方户名匹配往来户并赋值
 */
public class ValidAndSetMatchInfoHelper {

    /**
     * 按单据上的对方户名在往来类型中查找唯一的往来户，找到时赋值往来户信息
     *
     * @param bill      收款单或付款单
     * @param asstType  往来类型（bos_org、bd_supplier、bd_customer、bos_user、other）
     * @param bizType   rec：收款（付款人），pay：付款（收款人）
     * @param onlyValid 只校验，不赋值
     * @return 错误信息，匹配成功时为空串
     */
    public static String validAndSetMatchInfo(DynamicObject bill, String asstType, String bizType, boolean onlyValid) {
        // Receipts match the payer fields and payments the payee fields. Any bizType other than
        // rec is handled as pay.
        String party = "rec".equals(bizType) ? "payer" : "payee";
        // A missing type, including the literal text null, is accepted with no checks and no
        // changes.
        if (CasHelper.isEmpty(asstType) || "null".equals(asstType)) {
            return "";
        }
        // The type is written before the name lookup, so it stays set even when matching fails
        // below.
        if (!onlyValid) {
            bill.set(party + "type", asstType);
            bill.set(party + "formid", asstType);
        }
        // Type OTHER has no master data to match, so it succeeds once the type is set.
        if (AsstActTypeEnum.OTHER.getValue().equals(asstType)) {
            return "";
        }
        String name = bill.getString(party + "name");
        if (CasHelper.isEmpty(name)) {
            return ResManager.loadKDString("对方户名为空，无法匹配往来户。", "ValidAndSetMatchInfoHelper_0", "fi-cas-business", new Object[0]);
        }
        DynamicObjectCollection matched = QueryServiceHelper.query(asstType, "id,number,name",
                new QFilter("name", "=", name.trim()).toArray());
        if (matched.isEmpty()) {
            return String.format(ResManager.loadKDString("未找到名称为“%s”的往来户，请检查。", "ValidAndSetMatchInfoHelper_1", "fi-cas-business", new Object[0]), name);
        }
        // Two or more hits are refused rather than guessed. Only exactly one hit proceeds.
        if (matched.size() > 1) {
            return String.format(ResManager.loadKDString("名称为“%s”的往来户有多个，请手工指定。", "ValidAndSetMatchInfoHelper_2", "fi-cas-business", new Object[0]), name);
        }
        if (!onlyValid) {
            DynamicObject asst = matched.get(0);
            bill.set(party, asst.getLong("id"));
            bill.set(party + "number", asst.getString("number"));
            bill.set(party + "name", asst.getString("name"));
            // Payments also set itempayee to the same id.
            if ("payee".equals(party)) {
                bill.set("itempayee", asst.getLong("id"));
            }
        }
        return "";
    }
}
