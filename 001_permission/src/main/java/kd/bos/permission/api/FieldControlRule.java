package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Field permission rule: fields that may not be read or written, by name and as rule fields.
 */
public class FieldControlRule implements Serializable {

    private static final long serialVersionUID = -3809542134236427510L;
    private String id;
    /**
     * How a role's rule is inherited by sub orgs; null for rules granted to the user directly.
     */
    private String inheritMode;
    /**
     * Null until set, unlike the two rule field lists below, which start empty; check for null
     * before adding.
     */
    private Set<String> canNotReadFields;
    private Set<String> canNotWriteFields;
    /**
     * Rule fields (FieldControlRuleField); raw lists, as some callers fill them with plain lists.
     */
    private List canNotReadRuleFields = new ArrayList<>();
    private List canNotWriteRuleFields = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }

    public void setCanNotWriteFields(Set<String> canNotWriteFields) {
        this.canNotWriteFields = canNotWriteFields;
    }

    /**
     * Raw list: nothing stops elements other than FieldControlRuleField, so check each element's
     * type before casting, or a ClassCastException follows.
     */
    public List getCanNotReadRuleFields() {
        return canNotReadRuleFields;
    }

    /**
     * The setters store the caller's list as is, so a later change through either reference shows
     * in both.
     */
    public void setCanNotReadRuleFields(List canNotReadRuleFields) {
        this.canNotReadRuleFields = canNotReadRuleFields;
    }

    public List getCanNotWriteRuleFields() {
        return canNotWriteRuleFields;
    }

    public void setCanNotWriteRuleFields(List canNotWriteRuleFields) {
        this.canNotWriteRuleFields = canNotWriteRuleFields;
    }

    public String getInheritMode() {
        return inheritMode;
    }

    public void setInheritMode(String inheritMode) {
        this.inheritMode = inheritMode;
    }
}
