/*
 * Checks records before balance adjustment records are generated from them. Org, bank account,
 * currency and end date must be present, and the organization's cash initialization must be
 * finished. No adjustment record for the same org, account and currency may be dated after the end
 * date. The bank account's open date must not be later than the end date unless the option
 * finishinit is "true". Each failed check adds its own message and the loop goes on, so one record
 * can collect several messages. Messages for later-dated records go through addSelfMessage, which
 * prefixes the account number and currency name when the batch holds more than one record.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidataErrorCode;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 余额调节表生成的校验器
 *
 */
public class BalanceadjustValidator extends AbstractValidator {

	@Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 组织
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            DynamicObject currency = info.getDynamicObject("currency");
            Date endDate = info.getDate("enddate");
            if (accountBank == null) {
                addMessage(dataEntity, ResManager.loadKDString("请填写银行账户。", "BalanceadjustValidator_1", "fi-cas-formplugin", new Object[0]));
            }
            if (currency == null) {
                addMessage(dataEntity, ResManager.loadKDString("币种不能为空。", "BalanceadjustValidator_2", "fi-cas-formplugin", new Object[0]));
            }
            if (endDate == null) {
                // 结束日期不能为空！
                addMessage(dataEntity, ResManager.loadKDString("结束日期不能为空！", "BalanceadjustValidator_3", "fi-cas-formplugin", new Object[0]));
            }
            DynamicObject initObj = null;
            // Without an org no initialization data is loaded, so a missing org also triggers the
            // initialization message below.
            if (org == null) {
                addMessage(dataEntity, ResManager.loadKDString("请填写组织。", "BalanceadjustValidator_0", "fi-cas-formplugin", new Object[0]));
            }
            else {
                initObj = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
            }
            if ((initObj == null) || (!initObj.getBoolean("isfinishinit"))) {
                addMessage(dataEntity, ResManager.loadKDString("组织未结束出纳应用或资金结算应用的初始化，不允许生成余额调节表。",
                        "BalanceadjustValidator_2", "fi-cas-opplugin", new Object[0]));
            }
            // The duplicate-date query runs only when org, account and currency are all present,
            // because their primary keys are read.
            if ((initObj != null) && (org != null) && (accountBank !=null) && (currency !=null)) {
                QFilter commFilter = new QFilter("org", "=", org.getPkValue());
                commFilter.and(new QFilter("bankaccount", "=", accountBank.getPkValue()));
                commFilter.and(new QFilter("currency", "=", currency.getPkValue()));
                // Strictly greater than the end date, so an existing record dated exactly on the
                // end date does not block generation.
                QFilter dateFilter = new QFilter("bizdate", ">", DateUtils.getDataFormat(endDate, false));
                // Both filters are passed together, so a match must satisfy the common filter and
                // the date filter.
                boolean existsLargerDateBalance = QueryServiceHelper.exists("cas_balanceadjust", new QFilter[] { commFilter, dateFilter });
                if (existsLargerDateBalance) {
                    String dateStr = DateUtils.formatString(endDate, "yyyy-MM-dd");
                    // 生成失败。系统中已存在%1$s之后的余额调节表，如需继续，请将%2$s之后的余额调节表删除后再进行操作。
                    String error =  String.format(ResManager.loadKDString("生成失败。系统中已存在%1$s之后的余额调节表，如需继续，请将%2$s之后的余额调节表删除后再进行操作。", "BalanceadjustValidator_5", "fi-cas-opplugin", new Object[0]), new Object[] {dateStr, dateStr});
                    // Uses the custom builder instead of addMessage so that, in a batch, the
                    // message names the account and currency it concerns.
                    addSelfMessage(dataEntity, error, accountBank, currency);
                }
            }
            
            if (accountBank != null && endDate != null) {
            	// The account's opendate is expected to be set, since getTime is called on it.
            	Date acctOpDate = accountBank.getDate("opendate");
            	// If the open date is one day after the end date, checked becomes true and the
            	// message is added. An equal or earlier open date leaves checked false.
            	boolean checked = acctOpDate.getTime() > endDate.getTime();
            	// An operation option finishinit equal to "true" (case-insensitive) turns the
            	// open-date check off.
            	if(this.getOption().containsVariable("finishinit")) {
            		String finishInit = this.getOption().getVariables().get("finishinit");
            		if ("true".equalsIgnoreCase(finishInit)) {
            			checked = Boolean.FALSE;
            		}
            	}
            	
            	if(checked) {
            		addMessage(dataEntity, String.format(ResManager.loadKDString("银行账户“%s”的开户日期晚于本次生成余额调节表的截止日期，不生成余额调节表。", "CAS-E-472048", "fi-cas-opplugin", new Object[0]),
            				new Object[] {accountBank.getString("number")}));
            	}
            }
        }
        
    }
    

    /**
     * Builds and records a ValidationErrorInfo by hand so the message content can be chosen from
     * the batch size.
     */
    private void addSelfMessage(ExtendedDataEntity dataEntity, String error, DynamicObject accountBank, DynamicObject currency) {
        String content = String.format(ResManager.loadKDString("%1$s(%2$s)：%3$s", "BalanceadjustValidator_6", "fi-cas-opplugin", new Object[0]), new Object[] { accountBank.getString("number"),currency.getString("name"), error });
        // A single-record operation shows the bare error. For example, with three records the
        // content reads "number(currency name)：error".
        if (getValidateContext().getDataEntityLength() <= 1) {
            content = error;
        }
        Object pkId = dataEntity.getBillPkId();
        int dataIndex = dataEntity.getDataEntityIndex();
        String title = getOperationName();
        // A non-blank existing validation error code on the entity selects the AttTimeout code;
        // otherwise "errorcode_001" is used.
        String errorCode = StringUtils.isNotBlank(dataEntity.getValidataErrorCode()) ? ValidataErrorCode.AttTimeout.getCode() : "errorcode_001";
        // errorLevel is the level field inherited from AbstractValidator.
        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, dataEntity.getRowIndex(), errorCode, title, content, errorLevel);
        info.setEntityKey(getEntityKey());
        info.setSubRowIndex(dataEntity.getSubRowIndex());
        info.setSubRowIndex(dataEntity.getSubRowIndex());
        // Written straight into the validator's result rather than through addMessage.
        this.validateResult.addErrorInfo(info);
    }
}
