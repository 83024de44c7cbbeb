/*
 * A Serializable holder for a list of ids and an operation string; both read null until their
 * setters run.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 收款单批量回写服务（BatchWriteRecTxService）的参数：收款单id及操作（rec 收款，cancelRec 取消收款）
 */
public class RecParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> ids;
    private String operate;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
