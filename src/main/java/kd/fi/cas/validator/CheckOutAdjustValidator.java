/*
 * For each checkout entity, which holds an org and a period, the validator gathers balance
 * adjustment records from a database query and adds no errors itself. When the helper says so, it
 * collects the ids of saved-status records dated within the period. For every entity it collects
 * org-bankaccount-currency keys of non-saved records dated on the period's end day. All results
 * build up across entities and are published as option variables "adjustList", "existdjut" and
 * "orgs".
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.util.DateUtils;

import org.apache.commons.lang3.StringUtils;


/**
 * 结账时余额调节表校验
 */
public class CheckOutAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        StringBuilder sb = new StringBuilder();
        // Keyed by org id, so a repeated org keeps only the last entity's end date.
        Map<String,Date> dataMap = new HashMap<String,Date>(dataEntities.length);
        // 是否执行结账
        boolean isClosePeriod = getOption().containsVariable("closeCacheKey");
        List<String> adjustList = new ArrayList<String>(16);
        for (ExtendedDataEntity rowEntity : dataEntities) {
            DynamicObject checkOutAdjust = rowEntity.getDataEntity();
            DynamicObject org = checkOutAdjust.getDynamicObject("org");
            DynamicObject period = checkOutAdjust.getDynamicObject("period");
            Date beginDate = period.getDate("begindate");
            Date endDate = period.getDate("enddate");
            // The same formatted end date serves below as the lower bound of the end-day query.
            dataMap.put(org.getString("id"), DateUtils.getDataFormat(endDate, true));
            // 收集本期间内暂存状态的余额调节表
            Boolean checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(checkOutAdjust,isClosePeriod);
            if(checkBalance){
                // Both period bounds are inclusive. Each id is appended with a trailing comma, so
                // ids 11 and 12 give "11,12,".
                DataSet adjustsDs = QueryServiceHelper.queryDataSet("", "cas_balanceadjust", "id",
                        new QFilter[] { new QFilter("org", "=", org.getPkValue()), new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()),
                                new QFilter("bizdate", ">=", beginDate), new QFilter("bizdate", "<=", endDate) }, "");
                while(adjustsDs.hasNext()) {
                    Row row = adjustsDs.next();
                    sb.append(row.getString("id"));
                    sb.append(',');
                }
            }
            
            // 收集期末日非暂存余额调节表的组织-银行账户-币别组合
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "cas_balanceadjust", "org.id,bankaccount.id,currency.id,bizdate",
                    new QFilter[] { new QFilter("org", "=", org.getPkValue()), new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()),
                            new QFilter("bizdate", ">=", DateUtils.getDataFormat(endDate, true)), new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)) }, "");
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                // Yields keys such as "1-2-3". Duplicate keys, even from different entities, are
                // all kept.
                String flag = row.getString("org.id") + '-' + row.getString("bankaccount.id") + '-' + row.getString("currency.id");
                adjustList.add(flag);
            }
        }

        // Unlike "existdjut", there is no trailing comma, and an empty list becomes an empty
        // string.
        getOption().setVariableValue("adjustList", StringUtils.join(adjustList, ","));
        getOption().setVariableValue("existdjut",sb.toString());
        getOption().setVariableValue("orgs",JSON.toJSONString(dataMap));
    }

}
