/*
 * Serializable bean of three Strings with plain accessors; the filter condition stays unparsed
 * JSON text, so nothing here checks that it is well formed or that an id is set.
 */
package kd.bos.permission.api;

import java.io.Serializable;

/**
 * An operation or data rule: its id, name and filter condition JSON.
 */
public class DataRule implements Serializable {

    private static final long serialVersionUID = 4092125413372581936L;
    private String id;
    private String name;
    private String filterConditionJson;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }
}
