package kd.fi.cas.business.recpayrule;

/**
 * 收付入账规则服务
 */
public interface IRecPayRuleService {
    /**
     * 按规则重新匹配交易明细
     */
    void match();
}
