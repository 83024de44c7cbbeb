/*
 * Save plugin for configuration rows that pair a field of the bei_transdetail_cas entity with a
 * field of a target bill entity. It loads the three configuration fields, then adds an inline
 * validator that checks, for each row, that extfieldname is a field of bei_transdetail_cas and
 * that tarfieldname is a field of the entity named in billtype. Both checks always run, so one row
 * can receive two messages. Failures are reported with addMessage rather than thrown, so every row
 * is still checked.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 交易明细扩展字段传递保存操作服务插件
 * */
public class DetailInfoExtCfgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(getSelector());
    }

    /**
     * Only these three fields are read by the validator, so they must be loaded before validation.
     */
    private List<String> getSelector() {
        List<String> list = new ArrayList<>(4);
        list.add("extfieldname");
        list.add("tarfieldname");
        list.add("billtype");
        return list;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The anonymous validator is appended directly to the platform's validator list.
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject extCfg = dataEntity.getDataEntity();
                    String extField = extCfg.getString("extfieldname");
                    // Metadata is fetched again for every row; the result depends only on the
                    // fixed entity name.
                    MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
                    Map<String, IDataEntityProperty> detailFields = detailEntityType.getAllFields();
                    // Matching is by exact field key against getAllFields of the detail entity.
                    if (!detailFields.containsKey(extField)) {
                        addMessage(dataEntity, ResManager.loadKDString("字段%s在交易明细实体中不存在，请检查。",
                                "DetailInfoExtCfgSaveOp_0", "fi-cas-opplugin", extField));
                    }

                    String tarField = extCfg.getString("tarfieldname");
                    // The billtype value is used directly as the entity name whose metadata is
                    // loaded.
                    MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(extCfg.getString("billtype"));
                    Map<String, IDataEntityProperty> billFields = billEntityType.getAllFields();
                    if (!billFields.containsKey(tarField)) {
                        addMessage(dataEntity, ResManager.loadKDString("字段%s在目标单据实体中不存在，请检查。",
                                "DetailInfoExtCfgSaveOp_1", "fi-cas-opplugin", tarField));
                    }
                }
            }
        });
    }
}
