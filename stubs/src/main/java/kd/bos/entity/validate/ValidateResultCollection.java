// Stand-in for the host platform's ValidateResultCollection: validator results of an operation, by key.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<String> keys = new ArrayList<>();
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String key, ValidateResult result) {
        keys.add(key);
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean hasErrorInfo() {
        return validateErrors.stream().anyMatch(r -> !r.getAllErrorInfo().isEmpty());
    }
}
