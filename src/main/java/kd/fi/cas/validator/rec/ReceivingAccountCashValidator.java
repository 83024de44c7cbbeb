/*
 * Supplies the receiving-side settings for the shared cash account check: it reads the account
 * from the accountcash property and builds the organization, closed and disabled error messages.
 */
package kd.fi.cas.validator.rec;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.validator.pay.AccountCashValidator;

public class ReceivingAccountCashValidator extends AccountCashValidator {

    @Override
    protected String getAccCashProp(){
        return "accountcash";
    }

    @Override
    protected String showOrgErrorMessage(String type) {
        // Every %1$s placeholder takes the same label from getName("rec"), whatever type is
        // passed, and the two messages below work the same way.
        return ResManager.loadKDString("%1$s账号[现金账号]不属于%1$s组织[组织名称]，请修改%1$s账号。",
                "AccountCashValidator_2", "fi-cas-opplugin", new Object[]{super.getName("rec")});
    }

    @Override
    protected String showCloseStatusErrorMessage(String type) {
        return ResManager.loadKDString("%1$s账号[现金账号]已销户，请修改%1$s账号。",
                "AccountCashValidator_3", "fi-cas-opplugin", new Object[]{super.getName("rec")});
    }

    @Override
    protected String showEnableErrorMessage(String type) {
        return ResManager.loadKDString("%1$s账号[现金账号]已禁用，请修改%1$s账号。",
                "AccountCashValidator_4", "fi-cas-opplugin", new Object[]{super.getName("rec")});
    }
}
