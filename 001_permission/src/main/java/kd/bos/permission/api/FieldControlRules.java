package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * All field rules of a user on an entity, one per dimension object.
 */
public class FieldControlRules implements Serializable {

    private static final long serialVersionUID = -4419870315207562081L;
    /**
     * Starts empty so callers can add at once; the getter returns this same list, so additions
     * land in this object.
     */
    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }

    public void setFieldControlRuleDtos(List<FieldControlRuleDto> fieldControlRuleDtos) {
        this.fieldControlRuleDtos = fieldControlRuleDtos;
    }
}
