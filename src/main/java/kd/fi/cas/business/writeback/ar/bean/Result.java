/*
 * Reply shape read from a source application's service. ArWriteBackHelper treats any code other
 * than "0" as failure and throws errorInfo.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;

/**
 * 源单应用回写（校验）服务的结果：code 为 "0" 表示成功
 */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String errorInfo;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
