/*
 * Pushes pay bills by running the pay bill's own "pushrecifm" operation on each bill in turn. The
 * transaction step reloads the bills and locks each bill number under
 * "fi-cas-pushIfm"/"casPushIfm". It pushes bill by bill while collecting per-bill errors, and in
 * finally releases the locks it obtained. Any collected message is thrown at the end as one
 * KDBizException, which fails the operation.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.PayPushIfmValidator;

/**
 * @Description 付款单 推送流单 操作插件
 */
public class PayPushIfmOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(PayPushIfmOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        PayPushIfmValidator validators = new PayPushIfmValidator();
        e.addValidator(validators);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("paymenttype");
        lst.add("inneraccount");
        lst.add("billstatus");
        lst.add("paymentchannel");
        // These fields are loaded with the bills handed to the validator.
        lst.add("sourcebilltype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs a) {
        super.beginOperationTransaction(a);
        List<Long> pkIds = new ArrayList<>(10);
        DynamicObject[] infos = a.getDataEntities();
        for (DynamicObject info: infos){
            pkIds.add(info.getLong("id"));
        }
        // The bills are reloaded by id with the full cas_paybill type, so the pushrecifm operation
        // receives complete objects.
        DynamicObject[] transBills = BusinessDataServiceHelper.load(
                pkIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));

        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        StringJoiner errorMsg = new StringJoiner("\r\n");

        try {
            List<String> billnos = Arrays.stream(transBills).map(e -> e.get("billno").toString()).collect(Collectors.toList());

            //请求锁
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billnos, "fi-cas-pushIfm", "casPushIfm");
            // Lock results are split by bill number. Only obtained locks go to requestIds, which
            // is the list released in finally.
            for (Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }

            // A single failed lock stops the push for all bills. The message kept in errorMsg is
            // thrown after the locks are released.
            if (requestFailIds.size() > 0) {
                errorMsg.add(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试。",
                        "PayPushInnerRecOp_0", "fi-cas-opplugin", new Object[]{}), JSON.toJSONString(requestFailIds)));
                throw new KDBizException(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试。",
                        "PayPushInnerRecOp_0", "fi-cas-opplugin", new Object[]{}), JSON.toJSONString(requestFailIds)));
            }

            dealPush(transBills, errorMsg);

        } catch (Exception e) {
            // The exception is logged only. The user-facing error comes from errorMsg below.
            logger.error("e is:", e);
        } finally {
            //释放锁
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-pushIfm", "casPushIfm");
        }

        // Collected lock or push errors fail the operation, one message per line.
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * @param dataEntities
     * @param msgList      错误信息
     * @description 逐单执行推送流单操作
     */
    private void dealPush(DynamicObject[] dataEntities, StringJoiner msgList) {
        for (DynamicObject trans : dataEntities) {
            try {
                DynamicObject[] transArr = {trans};
                // Each bill gets its own operation call, so a failure on one bill is caught here
                // and the remaining bills are still pushed.
                OperateServiceHelper.execOperate("pushrecifm", "cas_paybill", transArr, OperateOption.create(), true);
            } catch (Exception e) {
                // The bill number is logged with a leading "-" ahead of the exception, and the
                // error line added for the user is "billno:exception".
                logger.error("-"+trans.getString("billno"));
                logger.error(e);
                msgList.add(String.format("%s:" + e, trans.get("billno")));
            }

        }
    }
}
