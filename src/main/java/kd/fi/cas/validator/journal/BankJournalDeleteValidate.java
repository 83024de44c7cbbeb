/*
 * Rejects deleting journal entries, adding a message to the entity for each condition that
 * applies. Every entity must have an allowed source, and its period must not lie before the
 * organisation's current period taken from the cash management init record. Bank journals
 * (cas_bankjournal) also fail when ticked off (ischeck). Unless the organisation's cs095 parameter
 * is on, they also fail when the latest balance adjustment for the org, bank account and currency
 * is submitted or audited with a business date after the book date. Every check is skipped when
 * the operation option carries the delByOp variable.
 */
package kd.fi.cas.validator.journal;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 日记账不允许被操作的条件
 * 1、日记账生成的余额调节表已经提交和审核，日记账的记账日期在余调的业务日期之前
 * 2、组织当前期间已关账
 * 3、日记账已勾对
 * 4、只能删除手工录入、标准导入、交易明细生成的日记账
 */
public class BankJournalDeleteValidate extends AbstractValidator {


    /**
     * Source codes that may be deleted, compared against the journal's source field.
     */
    private static final String SOURCE_ONE = "1";
    private static final String SOURCE_THREE = "3";
    private static final String SOURCE_FIVE = "5";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            //内部调用删除日记账时，不进行校验
            if(getOption() != null && getOption().containsVariable("delByOp")){
                continue;
            }
            DynamicObject bankJournal = dataEntity.getDataEntity();
            DynamicObject org = bankJournal.getDynamicObject("org");
            DynamicObject currency = bankJournal.getDynamicObject("currency");

            // Messages accumulate rather than ending the check, so one entity can collect several
            // of the messages below.
            if(!StringUtils.equalAllValues(bankJournal.getString("source"), new String[]{SOURCE_ONE, SOURCE_THREE, SOURCE_FIVE})){
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("只能删除手工录入/标准导入/交易明细生成的日记账数据。", "ManualJournalFromPlugin_4", "fi-cas-opplugin")));
            }
            QFilter filter = new QFilter("org", "=", org.getLong("id"));
            // Loads the org's cash management init; only the first record is used, and without one
            // the period check is skipped.
            DynamicObject[] initDys = BusinessDataServiceHelper.load("cas_cashmgtinit",
                    "startperiod,currentperiod", new QFilter[]{filter});
            if (!CasHelper.isEmpty(initDys)) {
                DynamicObject init = initDys[0];
                //当前期间
                DynamicObject currPeriod = init.getDynamicObject("currentperiod");
                DynamicObject period = bankJournal.getDynamicObject("period");
                // 单据日期之前是否结账
                if(null != currPeriod && null != period){
                    // The closed-period message is added when PeriodHelper.before reports the
                    // journal's period as earlier than the init's current period; a missing period
                    // on either side skips the test.
                    if(PeriodHelper.before(bankJournal.getDynamicObject("period"), currPeriod)){
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("组织当前期间已结账。", "ManualJournalFromPlugin_3", "fi-cas-opplugin")));
                    }
                }
            }
            String entryName = bankJournal.getDynamicObjectType().getName();
            // The remaining checks run only when the entity's type name is cas_bankjournal.
            if ("cas_bankjournal".equals(entryName)) {

                //是否已勾对
                if (bankJournal.getBoolean("ischeck")) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("日记账已勾对，不允许删除。", "ManualJournalFromPlugin_5", "fi-cas-opplugin")));
                }

                DynamicObject accountBank = bankJournal.getDynamicObject("accountbank");

                //参数cs095开启时，不进行余额调节表校验
                boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs095");
                if(!parameterBoolean){
                    // Only the adjustment returned by getLastBalanceAdjust for this org, bank
                    // account and currency is compared, and only when it is submitted or audited.
                    DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
                    if (balanceAdust != null){
                        if (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus")) ||
                                BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus"))) {
                            Date bookDate = bankJournal.getDate("bookdate");
                            if(bookDate != null){
                                Date date = balanceAdust.getDate("bizdate");
                                //银行日记账记账日期在余调业务日期之前，校验
                                if (date.after(bookDate)) {
                                    // The status word in the message is "submitted" when the
                                    // adjustment is in SUBMIT status and "audited" otherwise.
                                    String billSatus = BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")) ? ResManager.loadKDString("已提交", "ManualJournalFromPlugin_0", "fi-cas-opplugin") : ResManager.loadKDString("已审核", "ManualJournalFromPlugin_1", "fi-cas-opplugin");
                                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("日记账已生成“%1$s”状态的余额调节表“%2$s”。", "ManualJournalFromPlugin_2", "fi-cas-opplugin"), billSatus, balanceAdust.getString("billno")));
                                }
                                // 单据日期之前是否结账
                                if(!CasHelper.isEmpty(initDys)){
                                    DynamicObject init = initDys[0];
                                    //当前期间
                                    DynamicObject currPeriod = init.getDynamicObject("currentperiod");
                                    DynamicObject period = bankJournal.getDynamicObject("period");
                                    if(null != currPeriod && null != period){
                                        if(PeriodHelper.before(bankJournal.getDynamicObject("period"), currPeriod)){
                                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("组织当前期间已结账。", "ManualJournalFromPlugin_3", "fi-cas-opplugin")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }
    }
}
