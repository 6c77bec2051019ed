// Stand-in for the host platform's AbstractValidator: checks an operation's data entities before
// they are saved or deleted; errors added here stop those entities.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();

    /** Called by the operation runner before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public String getEntityKey() { return entityKey; }
    public String getOperateKey() { return operateKey; }
    public OperateOption getOption() { return option; }
    public ValidateResult getValidateResult() { return validateResult; }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = dataEntity == null ? null : dataEntity.getBillPkId();
        validateResult.addErrorInfo(new ValidationErrorInfo("", pk, 0, 0, getClass().getSimpleName(), operateKey, message, level));
    }
}
