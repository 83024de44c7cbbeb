/*
 * Saves the DynamicObject array passed under the key "bills"; any other type under that key fails
 * the cast.
 */
package kd.fi.cas.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分布式事务服务 CasToPayTanBotpServiceEC：保存付款单下推生成的承兑单（ifm_payacceptancebill）
 */
public class CasToPayTanBotpServiceEC {

    public void execute(CommonParam param) {
        SaveServiceHelper.save((DynamicObject[]) param.get("bills"));
    }
}
