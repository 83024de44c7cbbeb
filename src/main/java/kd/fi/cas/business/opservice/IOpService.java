package kd.fi.cas.business.opservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.params.ParamMap;

/**
 * 单据操作的业务服务：准备、校验、处理
 */
public interface IOpService {

    /**
     * 操作需要加载的字段
     */
    List<String> getSelector();

    /**
     * 操作前准备：传入本次操作的单据和参数
     */
    void prepare(DynamicObject[] infos, ParamMap param);

    /**
     * 校验单据，不通过时抛出 KDBizException
     */
    void validate(DynamicObject info);

    /**
     * 处理单据
     */
    void process(DynamicObject info);
}
