/*
 * Serializable query naming an app id, an entity number, a fieldFrom value and a set of scheme ids
 * to exclude. It is filled either by the four-argument constructor or by setters.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

/**
 * 字段权限方案F7查询条件
 */
public class GetFieldPermSchemeF7Req implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entNum;
    private String fieldFrom;
    /**
     * The Long ids are held in a Set, so duplicates collapse into one. A null set stays null here,
     * and what null means is decided by the code that reads it.
     */
    private Set<Long> excludeSchemeIdSet;

    /**
     * Leaves all four fields null.
     */
    public GetFieldPermSchemeF7Req() {
    }

    public GetFieldPermSchemeF7Req(String appId, String entNum, String fieldFrom, Set<Long> excludeSchemeIdSet) {
        this.appId = appId;
        this.entNum = entNum;
        this.fieldFrom = fieldFrom;
        this.excludeSchemeIdSet = excludeSchemeIdSet;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public String getFieldFrom() {
        return fieldFrom;
    }

    public void setFieldFrom(String fieldFrom) {
        this.fieldFrom = fieldFrom;
    }

    public Set<Long> getExcludeSchemeIdSet() {
        return excludeSchemeIdSet;
    }

    public void setExcludeSchemeIdSet(Set<Long> excludeSchemeIdSet) {
        this.excludeSchemeIdSet = excludeSchemeIdSet;
    }
}
