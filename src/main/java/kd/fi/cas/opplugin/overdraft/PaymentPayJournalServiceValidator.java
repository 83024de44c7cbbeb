/*
 * Validator that looks at each bill in the operation and, when PayBillHepler says the bill needs a
 * journal entry, asks the injected JournalServiceAdapter to validate booking with a new
 * PaymentBillBookJournalBuilder. Bills that need no journal are skipped.
 */
package kd.fi.cas.opplugin.overdraft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;

/**
 * 付款记账校验：需要登记日记账的付款单先校验能否记账
 */
public class PaymentPayJournalServiceValidator extends AbstractValidator {
    private final JournalServiceAdapter journalServiceAdapter;

    public PaymentPayJournalServiceValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (!PayBillHepler.isNeedBookJournal(info)) {
                continue;
            }
            try {
                journalServiceAdapter.validateBook(new PaymentBillBookJournalBuilder(), info);
            } catch (RuntimeException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
