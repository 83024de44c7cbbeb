/*
 * Serializable holder of one map from transaction-detail id to a field-value map. It is passed to
 * RecPayWriteDetailService and is null until set.
 */
package kd.fi.cas.business.writeback.task;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 交易明细回写服务（RecPayWriteDetailService）的参数：交易明细id -> 入账信息
 */
public class WriteDetailParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<Long, HashMap<String, Object>> recInfo;

    public HashMap<Long, HashMap<String, Object>> getRecInfo() {
        return recInfo;
    }

    public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
        this.recInfo = recInfo;
    }
}
