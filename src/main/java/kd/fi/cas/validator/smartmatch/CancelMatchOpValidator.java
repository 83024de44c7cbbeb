/*
 * Rejects a cancel-match operation unless every selected cas_autocalresult record is already
 * matched. The comma-separated record ids come from the "selectedRowsData" option variable; when
 * that variable is absent, nothing is checked.
 */
package kd.fi.cas.validator.smartmatch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;

/**
 * 取消匹配操作校验
 */
public class CancelMatchOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        if(getOption().containsVariable("selectedRowsData")){
            String selectedRowsDatas = getOption().getVariableValue("selectedRowsData");
            String[] selectedPkDatas = selectedRowsDatas.split(",");
            if (CasHelper.isEmpty(selectedRowsDatas) || selectedPkDatas.length==0) {
                throw new KDBizException(ResManager.loadKDString("请选择数据行。", "CancelMatchOpValidator_01", "fi-cas-opplugin", new Object[0]));
            }
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_autocalresult");
            // Each token is trimmed, so "1, 2" parses as two ids. A token that is not a number
            // makes Long.parseLong throw NumberFormatException.
            List<Long> selectedPkDataList = Arrays.stream(selectedPkDatas).map(s->{return Long.parseLong(s.trim());}).collect(Collectors.toList());
            DynamicObject[] objs = BusinessDataServiceHelper.load(selectedPkDataList.toArray(), mainEntityType);
            // The first loaded record whose matchstatus differs from the AlMATCH value throws,
            // which aborts the whole cancel rather than skipping that row.
            for (DynamicObject obj : objs) {
                // 判断是否待匹配记录
                if (!ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(obj.get("matchstatus"))) {
                    throw new KDBizException(ResManager.loadKDString("选择的记录中包含待匹配的记录，请重新选择。", "CancelMatchOpValidator_02", "fi-cas-opplugin", new Object[0]));
                }
            }
        }

    }
}
