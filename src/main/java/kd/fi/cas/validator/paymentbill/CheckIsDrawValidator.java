/*
 * Rejects bills that name a source bill type but carry no BOTP link record pointing to a source
 * bill. The link set configured for the bill's entity type is loaded once, from the first entity,
 * and reused for the whole batch. For each bill whose source bill type is non-empty and not
 * CmpAgentPayBill, isDrawBill looks for a source bill id in link rows reachable from the header.
 * Only when that fails is each entry row checked through isDrawEntryRow. Both paths end in the
 * haveSourceBillId overloads, which read the source bill id property of the link entry type.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * description: 校验是否下推生成
 *
 */
public class CheckIsDrawValidator extends AbstractValidator {

    @Override
    public void validate() {
        // All entities in a batch are treated as the same bill type, so the link set is read from
        // the first one only.
        String billFormId = dataEntities[0].getDataEntity().getDataEntityType().getName();
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(billFormId);
        // Without configured link items there is nothing to check against, so every bill passes.
        if(linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()){
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Bills with no source bill type, or sourced from CmpAgentPayBill, skip the check
            // entirely.
            if(CasHelper.isNotEmpty(info.getString("sourcebilltype")) && !"CmpAgentPayBill".equals(info.getString("sourcebilltype"))){
                // 先判断单据头是否是下推生成的
                boolean isDrawBill = isDrawBill(info, linkSet);
                if(isDrawBill == false){
                    // 单据头判断不是下推生成的，再判断单据体是否是下推生成的
                    DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                    Iterator entryIterator = entry.iterator();
                    while(entryIterator.hasNext()) {
                        DynamicObject entryRow = (DynamicObject)entryIterator.next();
                        // 判断单据体是否是下推生成的
                        boolean isDrawEntryRow = isDrawEntryRow(entryRow, linkSet);
                        // Each unlinked entry row adds its own message, so a bill with three
                        // unlinked rows gets three.
                        if(!isDrawEntryRow) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("下推生成的单据，缺失botp关联关系信息。", "CheckIsDrawValidator_0", "fi-cas-opplugin"));
                        }
                    }
                }
            }


        }

    }

    private boolean isDrawBill(DynamicObject billObj, LinkSetElement linkSet) {
        // 取最顶层的单据头数据
        for(; billObj.getParent() != null; billObj = (DynamicObject)billObj.getParent()) {
            ;
        }

        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        // Parsing flattens the bill into rows grouped by entity key, so FindByEntityKey can return
        // link rows at any level.
        dataSet.Parse(new DynamicObject[]{billObj}, (MainEntityType)billObj.getDataEntityType());
        boolean isDraw = false;
        Iterator linkIterator = linkSet.getItems().iterator();

        while(linkIterator.hasNext()) {
            LinkSetItemElement linkEntry = (LinkSetItemElement)linkIterator.next();
            // Only link items whose parent entity is the header entity are used here; items whose
            // parent is an entry are handled by isDrawEntryRow.
            if (StringUtils.equalsIgnoreCase(linkEntry.getParentEntityKey(), billObj.getDataEntityType().getName())) {
                ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
                if (rows != null && rows.length > 0) {
                    for(int i = 0; i < rows.length; ++i) {
                        ExtendedDataEntity row = rows[i];
                        // The break leaves only this row loop; the remaining link items are still
                        // scanned, but isDraw stays true once set.
                        if (this.haveSourceBillId(row.getDataEntity())) {
                            isDraw = true;
                            break;
                        }
                    }
                }
            }
        }

        return isDraw;
    }

    /**
     * Checks one entry row. A link item whose parent key is this entry type reads link rows
     * straight from the row. An item naming a sub-entry property of this entry reads link rows
     * from each row of that sub-entry.
     */
    private boolean isDrawEntryRow(DynamicObject entryRow, LinkSetElement linkSet) {
        EntryType entryType = (EntryType)entryRow.getDataEntityType();
        boolean isDraw = false;
        Iterator linkIterator = linkSet.getItems().iterator();

        while(linkIterator.hasNext()) {
            LinkSetItemElement linkEntry = (LinkSetItemElement)linkIterator.next();
            IDataEntityProperty prop;
            if (!StringUtils.equalsIgnoreCase(linkEntry.getParentEntityKey(), entryType.getName())) {
                // A null property means the link item belongs to another entry, so it is skipped.
                prop = entryType.getProperties().get(linkEntry.getParentEntityKey());
                if (prop != null) {
                    DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection(linkEntry.getParentEntityKey());
                    if (subEntryRows != null && !subEntryRows.isEmpty()) {
                        Iterator subEntryIterator = subEntryRows.iterator();

                        while(subEntryIterator.hasNext()) {
                            DynamicObject subEntryRow = (DynamicObject)subEntryIterator.next();
                            DynamicObjectCollection linkRows = subEntryRow.getDynamicObjectCollection(linkEntry.getLinkEntityKey());
                            if (this.haveSourceBillId(linkRows)) {
                                isDraw = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                DynamicObjectCollection linkRows = entryRow.getDynamicObjectCollection(linkEntry.getLinkEntityKey());
                if (this.haveSourceBillId(linkRows)) {
                    isDraw = true;
                    break;
                }
            }
        }

        return isDraw;
    }

    /**
     * Returns true as soon as any link row in the collection has a source bill id; a null or empty
     * collection gives false.
     */
    private boolean haveSourceBillId(DynamicObjectCollection linkRows) {
        if (linkRows != null && linkRows.iterator().hasNext()) {
            Iterator linkRowIterator = linkRows.iterator();

            while(linkRowIterator.hasNext()) {
                DynamicObject linkRow = (DynamicObject)linkRowIterator.next();
                if (this.haveSourceBillId(linkRow)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private boolean haveSourceBillId(DynamicObject linkRow) {
        LinkEntryType linkType = (LinkEntryType)linkRow.getDataEntityType();
        Long sBillId = (Long)linkType.getSBillIdProp().getValueFast(linkRow);
        // A missing or zero source bill id counts as no link.
        return sBillId != null && sBillId != 0;
    }


}
