package kd.fi.cas.business.balancemodel.log.enums;

/**
 * 余额模型日志的操作类型
 */
public enum OperateType {
    ADD, // 新增
    DELETE // 删除
}
