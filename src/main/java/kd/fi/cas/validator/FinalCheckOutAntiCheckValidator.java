/*
 * Checks each selected closing record before its period-end closing is reversed, then checks
 * whether that period's journals have been archived. The first pass works on the record's closing
 * status, on the org's start and current periods read from the system status control, and on
 * balance adjustment records dated after the previous period ends; each failure adds a fatal
 * message and marks the validate result unsuccessful. The second pass, `checkArchive`, asks the
 * archive open API about the previous period of each record's own period. Any archived journal
 * types it reports are named in a fatal message. Exceptions in that pass are logged and swallowed.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.closeperiod.ICheckArchiveBillTypeInterface;

/**
 * 期末结账反审核校验
 */
public class FinalCheckOutAntiCheckValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(FinalCheckOutAntiCheckValidator.class);

    @Override
    public void validate() {
        // Records are checked one by one, and one record can collect more than one message. After
        // this loop, `checkArchive` runs over the whole array, including records that failed here.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject finalcheckout = dataEntities[i].getDataEntity();
            int checkoutStatus = finalcheckout.getInt("checkoutstatus");
            // Status 2 and status 3 each add one fatal message, and the remaining checks for that
            // record are skipped.
            if (checkoutStatus == 2) {
                // 正在结账中，不能反结账
                String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}正在结账，请等待结账完成后再操作。", "FinalCheckOutAntiCheckValidator_0", "fi-cas-opplugin", new Object[0]), new Object[]{finalcheckout.getDynamicObject("org").getString("name")});
                this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                this.getValidateResult().setSuccess(false);
            } else if (checkoutStatus == 3) {
                String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}{1}不是当前期间，不能反结账。", "FinalCheckOutAntiCheckValidator_1", "fi-cas-opplugin", new Object[0]), new Object[]{finalcheckout.getDynamicObject("org").getString("name"), finalcheckout.getDynamicObject("period").getString("name")});
                this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                this.getValidateResult().setSuccess(false);
            } else {
                // 校验当前期间是否为启用期间
                long orgId = finalcheckout.getDynamicObject("org").getLong("id");
                String orgName = finalcheckout.getDynamicObject("org").getString("name");
                // The start period and current period come from the org's system status control,
                // not from the record's own period field.
                DynamicObject cashMgtInit = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
                /*
                   启用期间
                 */
                long startPeriodId = cashMgtInit.getDynamicObject("startperiod").getLong("id");
                /*
                   当前期间
                */
                DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
                long currentPeriodId = currentPeriod.getLong("id");
                //当前期间和启用期间相同，不能进行反结账
                if (currentPeriodId == startPeriodId) {
                    String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}当前期间和启用期间一致，不能反结账。", "FinalCheckOutAntiCheckValidator_2", "fi-cas-opplugin", new Object[0]), new Object[]{finalcheckout.getDynamicObject("org").getString("name")});
                    this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                    // There is no early exit here, so the previous-period check below still runs
                    // and can add a second message for the same record.
                    this.getValidateResult().setSuccess(false);
                }
                // The previous non-adjustment period is looked up from the current period in the
                // status control. When it returns null, the balance-adjustment check is skipped.
                DynamicObject prevPeriod = PeriodHelper.getPrevPeriodNotAdjustPeriod(currentPeriod.getLong("id"));
                if (null != prevPeriod) {
                    Date date = prevPeriod.getDate("enddate");
                    // 存在上一期间结束日期之后的余额调节表时，提示先删除余额调节表
                    boolean exsitLargerDateBalance = QueryServiceHelper.exists("cas_balanceadjust", new QFilter[]{new QFilter("org", "=",
                        cashMgtInit.getDynamicObject("org").getPkValue()), new QFilter("bizdate", ">",
                            DateUtils.getDataFormat(date, false)),
                            new QFilter("period", "!=", 0L)});
                    // The query looks for balance adjustment rows of this org whose `bizdate` is
                    // strictly after the previous period's end date and whose period is not 0. So
                    // if the previous period ends on its last day, any adjustment dated the
                    // following day or later blocks the reversal.
                    if (exsitLargerDateBalance) {
                        String dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
                        // The same `yyyy-MM-dd` end date fills both the second and third
                        // placeholders of the message.
                        String error = String.format(ResManager.loadKDString("%1$s反结账失败，系统中已存在%2$s之后的余额调节表，如需继续，请将%3$s之后的余额调节表删除后再进行操作。", "FinalCheckOutAntiCheckValidator_4", "fi-cas-opplugin", new Object[0]),
                            orgName, dateStr, dateStr);
                        this.addMessage(dataEntities[i], error, ErrorLevel.FatalError);
                        this.getValidateResult().setSuccess(false);
                    }
                }
            }
        }
        // 反结账时，增加对日记账归档的检查
        checkArchive(dataEntities);
    }

    /**
     * 校验是否已归档
     */
    private void checkArchive(ExtendedDataEntity[] dataEntities) {
        // This maps the two built-in journal report forms to localized display names. Types
        // returned by the API that are not in this map are named from their form metadata instead.
        Map<String, String> billTypeMap = new HashMap<>(16);
        billTypeMap.put("cas_bankjournalformrpt", ResManager.loadKDString("银行日记账", "FinalCheckOutAntiCheckValidator_5", "fi-cas-opplugin", new Object[0]));
        billTypeMap.put("cas_cashjournalformrpt", ResManager.loadKDString("现金日记账", "FinalCheckOutAntiCheckValidator_6", "fi-cas-opplugin", new Object[0]));

        // The try wraps the whole loop, so an exception for one record stops the checks for all
        // later records and is only logged.
        try {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject finalCheckOut = dataEntity.getDataEntity();
                JSONObject data = new JSONObject();
                JSONArray orgArr = new JSONArray();
                orgArr.add(finalCheckOut.getDynamicObject("org").getString("number"));
                JSONArray periodIdArr = new JSONArray();
                // 这里需要获取上一期间
                DynamicObject prevPeriod = PeriodHelper.getPrevPeriodNotAdjustPeriod(finalCheckOut.getDynamicObject("period").getLong("id"));
                // With no previous period there is nothing archived to check, so the record is
                // skipped.
                if (!EmptyUtil.isEmpty(prevPeriod)) {
                    periodIdArr.add(prevPeriod.getString("number"));
                } else {
                    // 上一期间为空，无需校验
                    continue;
                }
                JSONArray billtypeNumberArr = new JSONArray();
                billtypeNumberArr.add("cas_bankjournalformrpt");
                billtypeNumberArr.add("cas_cashjournalformrpt");
                // 允许扩展日记账单据类型
                billtypeNumberArr.addAll(getExtBillTypes());
                data.put("org_number", orgArr);
                data.put("filingperiod_number", periodIdArr);
                data.put("billtype_number", billtypeNumberArr);
                // The request holds one org number, one period number and the list of journal bill
                // types.
                data.put("type", "1");
                Map<String, Object> requestData = new HashMap<>();
                requestData.put("data", data);
                // Only the first page of up to 100 rows is requested. Any further rows are not
                // read.
                requestData.put("pageSize", 100);
                requestData.put("pageNo", 1);
                logger.info("日记账归档查询request：{}", requestData);
                OpenApiResult result = OpenApiSdkUtil.invoke("/v2/aef/aef_acelre/getList", requestData);
                if (result.isStatus()) {
                    ApiQueryResult queryResult = (ApiQueryResult) result.getData();
                    List<Map<String, Object>> rows = queryResult.getRows();
                    // A set is used so that a type appearing in several archive rows is named only
                    // once in the message.
                    Set<String> billNos = new HashSet<>(rows.size());
                    for (Map<String, Object> row : rows) {
                        String billNo = (String) row.get("billtype_number");
                        String billTypeNo = billTypeMap.get(billNo);
                        if(EmptyUtil.isEmpty(billTypeNo)){
                            // For a type outside the built-in map, the name comes from its form
                            // metadata.
                            billTypeNo = getDesignFormName(billNo);
                        }
                        billNos.add(billTypeNo);
                    }
                    // An empty result adds nothing. These archive messages do not call
                    // `setSuccess(false)`, unlike the checks in `validate`.
                    if (!billNos.isEmpty()) {
                        String billTypesStr = String.join(ResManager.loadKDString("、", "FinalCheckOutAntiCheckValidator_7", "fi-cas-opplugin", new Object[0]), billNos);
                        addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s%2$s的%3$s已归档，请完成反归档后再进行反结账操作。", "FinalCheckOutAntiCheckValidator_3", "fi-cas-opplugin", new Object[0]),
                            finalCheckOut.getString("org.name"),
                            prevPeriod.getString("name"),
                            billTypesStr), ErrorLevel.FatalError);
                    }
                }else{
                    String msg = result.getMessage();
                    // A failure whose message contains the localized "no query permission" text
                    // ends the whole method through `return`. Records after this one are then not
                    // checked.
                    if(msg.contains(ResManager.loadKDString("无查询权限", "FinalCheckOutAntiCheckValidator_8", "fi-cas-opplugin", new Object[0]))) {
                        logger.info("无归档记录查询权限...");
                        return;
                    }else{
                        // Any other API failure message is attached to this record as a fatal
                        // error.
                        addMessage(dataEntity, msg, ErrorLevel.FatalError);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("反结账校验日记账归档调用openAPI出现异常：", e);
        }
    }

    /**
     * 根据表单标识获取表单名
     */
    private static String getDesignFormName(String formId){
        // The form number is resolved to its metadata id, the runtime form metadata is read, and
        // the name in the current locale is returned.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        return formMeta.getName().getLocaleValue();
    }

    /**
     * 获取扩展点提供的日记账归档校验单据类型
     */
    private List<String> getExtBillTypes(){
        // The proxy runs `getOtherBillTypes` on the registered extension plugins. Only the first
        // returned list is used, and an empty list is returned when there is no result or the
        // first list is empty.
        PluginProxy<ICheckArchiveBillTypeInterface> pluginProxy = PluginProxy.create(ICheckArchiveBillTypeInterface.class, "kd.sdk.fi.cas.extpoint.closeperiod.ICheckArchiveBillTypeInterface");
        List<List<String>> resultList = pluginProxy.callReplace(billTypeInterface -> billTypeInterface.getOtherBillTypes());
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("期末结账反审核校验日记账归档，扩展单据类型:" + resultList.get(0));
            return resultList.get(0);
        }
        return Collections.emptyList();
    }

}
