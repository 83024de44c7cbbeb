/*
 * Serializable carrier for the payment bill ids passed to the purchase distributed-transaction
 * service; the list is stored and returned as given.
 */
package kd.fi.cas.opplugin;

import java.io.Serializable;
import java.util.List;

/**
 * 付款单采购分布式事务服务参数：付款单id
 */
public class PaymentPayParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> ids;

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
    }
}
