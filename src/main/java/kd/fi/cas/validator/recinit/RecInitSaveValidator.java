/*
 * Checks each bank reconciliation initialization record before it is saved, adding error messages
 * per record. It loads the cashier status once for all collected org ids. Each record then fails
 * on a duplicate in the org's current period, or if its initialization is already finished. It
 * also fails if the org has no cashier current period, or if the record's init period differs from
 * that current period.
 */
package kd.fi.cas.validator.recinit;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行对账初始化保存校验器
 */
public class RecInitSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Records without an org are dropped; an empty set ends validation without errors.
        Set<Long> orgIdList = Arrays.stream(this.dataEntities)
                .filter(c -> c.getDataEntity().getDynamicObject("org") != null)
                .map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(orgIdList)) {
            return;
        }

        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdList);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recInit = dataEntity.getDataEntity();
            DynamicObject org = recInit.getDynamicObject("org");

            DynamicObject orgInit = orgInitMap.get(org.getString("id"));
            DynamicObject currentPeriod = orgInit == null ? null : orgInit.getDynamicObject("currentperiod");

            //同组织同期间已存在对账初始化数据，不允许保存。
            Long recInitId = recInit.getLong("id");
            // The duplicate check needs both an id and a current period. A non-null result from
            // InitCashHelper.getRecInit counts as another record for this org in the org's current
            // period, which is not necessarily this record's init period.
            if (recInitId != null && currentPeriod != null) {
                DynamicObject existRecInit = InitCashHelper.getRecInit(recInitId, org.getLong("id"), currentPeriod.getLong("id"));
                if (existRecInit != null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织：%1$s，已存在%2$s期间的对账初始化数据，请修改。"
                            , "RecInitEdit_0", "fi-cas-formplugin"), CasHelper.getLocalValue(org, "name"), CasHelper.getLocalValue(currentPeriod, "name")));
                }
            }


            boolean isfinishinit = recInit.getBoolean("isfinishinit");
            // 重新获取是否结束初始化的值
            Long id = recInit.getLong("id");
            // The finished flag is re-read from cas_rec_init so the stored state decides; if no
            // stored row is found, the submitted value is kept.
            if (id != null) {
                DynamicObject casRecInit = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit", new QFilter[]{new QFilter("id","=", id)});
                if (EmptyUtil.isNoEmpty(casRecInit)) {
                    isfinishinit = casRecInit.getBoolean("isfinishinit");
                }
            }
            //已结束对账初始化，不允许保存
            if (isfinishinit) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已结束对账初始化，不允许保存。", "RecInitSaveValidator_0", "fi-cas-opplugin"));
            }


            //未结束出纳期初化，不允许保存
            if (orgInit == null || currentPeriod == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织未结束出纳初始化，不允许保存。", "RecInitSaveValidator_1", "fi-cas-opplugin"));
            }
            //组织当前期间已变化，请确认对账初始化期间是否正确。
            DynamicObject recInitPeriod = recInit.getDynamicObject("initperiod");
            // This check is skipped when there is no current period, since that case already
            // received the previous message.
            if (currentPeriod != null && !currentPeriod.getPkValue().equals(recInitPeriod.getPkValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织当前期间已变化，请确认对账初始化期间是否正确。", "RecInitSaveValidator_2", "fi-cas-opplugin"));
            }
        }
    }
}
