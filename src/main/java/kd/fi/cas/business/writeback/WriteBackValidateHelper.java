/*
 * Validates a bill against its source by running a consumer's writeBack with the bill's own
 * sourcebilltype, and throws when the result reports failure. It also exposes the fixed list of
 * source types validated the older way and a prefix test for expense-reimbursement sources.
 */
package kd.fi.cas.business.writeback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 回写校验：向源单校验本次操作，不通过时抛出异常
 */
public class WriteBackValidateHelper {
    // 按旧方式（writeBackValidate）校验的源单类型，不再走 WriteBackServiceImpl.validate
    private static final List<String> OLD_VALIDATE_TYPE_BILLS = Arrays.asList("ap_payapply", "ap_finapbill", "ar_finarbill");

    /**
     * Uses an empty parameter map so consumers never see null.
     */
    public static void writeBackValidate(DynamicObject bill, WriteBackOperateEnum operate, Class<? extends AbstractWriteBackConsumer> consumer) {
        writeBackValidate(bill, operate, consumer, new HashMap<>(0));
    }

    public static void writeBackValidate(DynamicObject bill, WriteBackOperateEnum operate, Class<? extends AbstractWriteBackConsumer> consumer,
                                         Map<String, Object> param) {
        // A blank source type makes writeBack return success without any check.
        String sourceBillType = bill.getString("sourcebilltype");
        Object result;
        try {
            result = consumer.newInstance().writeBack(new DynamicObject[]{bill}, sourceBillType, operate, param);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Unlike WriteBackTaskHelper.dealResult, this check lets a result map without a code pass.
        WriteBackResultDeal(bill, result, sourceBillType, operate);
    }

    public static List<String> getOldValidateTypeBills() {
        return OLD_VALIDATE_TYPE_BILLS;
    }

    /**
     * 费用报销的源单由报销的回写服务校验
     */
    public static boolean isErValidateBill(String sourceBillType) {
        // True only for names starting with "er_", for example "er_dailyreimbursebill". Null gives
        // false.
        return sourceBillType != null && sourceBillType.startsWith("er_");
    }

    /**
     * 处理源单回写（校验）结果：失败时抛出异常
     */
    @SuppressWarnings("unchecked")
    public static void WriteBackResultDeal(DynamicObject bill, Object result, String sourceBillType, WriteBackOperateEnum operate) {
        if (!(result instanceof Map)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) result;
        Object code = map.get("code");
        // A null code counts as success here; any other value besides "0", such as "1", throws
        // with errorInfo.
        if (code != null && !"0".equals(String.valueOf(code))) {
            throw new KDBizException(String.valueOf(map.get("errorInfo")));
        }
    }
}
