/*
 * Runs platform operations on bills and converts their results. One path returns the result as it
 * is, one throws a business exception built from its errors, and one turns a runtime exception
 * into a failed result. All paths go through executeOperate, which picks the platform overload by
 * the array's runtime type, and decodeErrorMsg builds the error text.
 */
package kd.fi.cas.helper;

import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行单据操作
 */
public class OperateServiceHelper {

    /**
     * 执行操作，返回操作结果
     */
    public static OperationResult execOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        // Never throws for an unsuccessful result; the caller inspects isSuccess.
        return execOperate(operateKey, entity, ids, option, false);
    }

    /**
     * 执行操作；isThrow 为 true 时，操作不成功抛出操作的错误信息
     */
    public static OperationResult execOperate(String operateKey, String entity, Object[] ids, OperateOption option, boolean isThrow) {
        OperationResult result = executeOperate(operateKey, entity, ids, option);
        if (isThrow && !result.isSuccess()) {
            // The exception text joins the result message with every error or validation message.
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    /**
     * 执行操作，操作中的异常也作为不成功的结果返回，不抛出
     */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] ids, OperateOption option) {
        try {
            return executeOperate(operateKey, entity, ids, option);
        } catch (RuntimeException e) {
            // The exception is reported only through the message of a result marked unsuccessful.
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        // A DynamicObject[] passed through the Object[] parameter is sent as loaded bills; any
        // other array is treated as primary keys.
        return ids instanceof DynamicObject[]
                ? OperationServiceHelper.executeOperate(operateKey, entity, (DynamicObject[]) ids, option)
                : OperationServiceHelper.executeOperate(operateKey, entity, ids, option);
    }

    /**
     * 操作结果的错误信息
     */
    public static String decodeErrorMsg(OperationResult result) {
        StringJoiner msg = new StringJoiner("\r\n");
        // A null or empty top message is skipped so the text does not begin with a blank line;
        // parts are joined with CRLF.
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            msg.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            msg.add(info.getMessage());
        }
        return msg.toString();
    }
}
