// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A bill handed to validators, with its index in the operation and its bill number. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.billNo = dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : null;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getValidataErrorCode() {
        return null;
    }

    public int getSubRowIndex() {
        return -1;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
