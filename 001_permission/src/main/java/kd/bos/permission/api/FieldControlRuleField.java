package kd.bos.permission.api;

import java.io.Serializable;

/**
 * A field named in a field permission rule.
 */
public class FieldControlRuleField implements Serializable {

    private static final long serialVersionUID = 7382164957107262318L;
    /**
     * The field key as a String; null until set, with no check on its form.
     */
    private String field;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
