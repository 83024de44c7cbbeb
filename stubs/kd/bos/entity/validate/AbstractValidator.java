// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidationErrorInfo;

/** A validator of an operation: it reads the bills and adds messages; a bill with an error is dropped. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected String operationName;
    protected ValidateResult validateResult = new ValidateResult();
    private OperateOption option = OperateOption.create();
    protected final ValidateContext validateContext = () -> operateKey;

    protected ErrorLevel errorLevel = ErrorLevel.Error;

    public abstract void validate();

    public ValidateContext getValidateContext() {
        return new ValidateContext() {
            @Override
            public String getOperateKey() {
                return operateKey;
            }

            @Override
            public int getDataEntityLength() {
                return dataEntities.length;
            }
        };
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void initializeConfiguration() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                dataEntity.getRowIndex(), getClass().getSimpleName(), operationName, message, level);
        info.setEntityKey(entityKey);
        validateResult.addErrorInfo(info);
    }

    /** A message with a title (e.g. a warning that asks to go on). */
    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        // The title is dropped in this stub and only the message is kept, unlike the platform,
        // which keeps the title with the message.
        addMessage(dataEntity, message, level);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }
}
