/*
 * Builds the query filter that selects bank accounts whose isvirtual flag is "1".
 */
package kd.fi.cas.business.helper;

import kd.bos.orm.query.QFilter;

/**
 * 虚拟账户
 */
public class VisibleVirtualAcctHelper {

    /**
     * 银行账户（bd_accountbanks）中虚拟账户的过滤条件
     */
    public static QFilter virtualAcctQf() {
        return new QFilter("isvirtual", "=", "1");
    }
}
