package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {
    // 出纳
    public static final DBRoute cas = DBRoute.of("cas");
    // 资金云（票据等）
    public static final DBRoute TMC = DBRoute.of("tmc");
}
