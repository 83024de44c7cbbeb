package kd.fi.cas.param;

/**
 * 操作服务的参数（kd.fi.cas.params.ParamMap 的另一名称）
 */
public class ParamMap extends kd.fi.cas.params.ParamMap {
}
