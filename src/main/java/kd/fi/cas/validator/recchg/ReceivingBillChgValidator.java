/*
 * For each change bill, loads the original receipt bill named by its sourcebillid and
 * sourcebilltype and, when it exists, adds an error if that bill's hotaccount is set and another
 * if actrecamtsour differs from actrecamt.
 */
package kd.fi.cas.validator.recchg;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;

public class ReceivingBillChgValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject data = dataEntity.getDataEntity();
            // One load runs per bill; when no source bill is found, neither check applies.
            final DynamicObject recBill = BusinessDataServiceHelper.loadSingle(data.get("sourcebillid"), data.getString("sourcebilltype"));
            if (recBill != null) {
                final String sourcebillNumber = recBill.getString("billno");
                // The hotaccount error has no continue, so the amount check still runs and can add
                // a second message.
                if(CasHelper.isNotEmpty(recBill.getString("hotaccount"))){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("\u6536\u6b3e\u5355\u201c%s\u201d\u5df2\u53d1\u751f\u7ea2\u51b2\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u4e1a\u52a1\u53d8\u66f4\u3002", "ReceivingBillChgValidator_0", "fi-cas-opplugin", new Object[0]), sourcebillNumber), ErrorLevel.Error);
                }
                // the changed entry total must equal the original received amount
                BigDecimal actrecAmtsour = data.getBigDecimal("actrecamtsour");
                BigDecimal actrecAmt = data.getBigDecimal("actrecamt");
                // compareTo ignores scale, so 100.00 and 100 count as equal and only a real
                // difference in value fails.
                if (actrecAmtsour.compareTo(actrecAmt) != 0){
                    this.addMessage(dataEntity, ResManager.loadKDString("\u6536\u6b3e\u660e\u7ec6\u603b\u91d1\u989d\u4e0e\u539f\u6536\u6b3e\u5355\u7684\u6536\u6b3e\u91d1\u989d\u4e0d\u4e00\u81f4\u3002", "ReceivingBillChgValidator_2", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
