/*
 * Describes one data rule as a serializable tree. A rule holds an optional filter condition and
 * two lists of references. One list is keyed by permission item and entity number, the other by
 * base data property and its entity number. Each reference holds a full DataRuleInfo, so rules can
 * nest to any depth, and nothing here checks that detail agrees with which fields are filled.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.filter.FilterCondition;

/**
 * 数据规则: 明细规则带过滤条件, 非明细规则按权限项或基础资料属性引用明细规则
 */
public class DataRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private String description;
    private String appId;
    private String entityNum;
    /**
     * A primitive, so it reads false when it is never set.
     */
    private boolean detail;
    /**
     * Boxed, unlike detail, so an unset rule gives null from isEnable rather than false; callers
     * must handle three states.
     */
    private Boolean enable;
    /**
     * Framework filter condition; this class sets no link between it and the detail flag.
     */
    private FilterCondition rule;
    /**
     * Both lists start empty and mutable, so callers may add to them through the getters; the
     * setters swap in the given list by reference.
     */
    private List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();
    private List<BdPropsDataRule> bdPropsDataRule = new ArrayList<>();

    /**
     * 权限项的数据规则
     */
    public static class PermItemsDataRule implements Serializable {

        private static final long serialVersionUID = 1L;

        private String permItemId;
        private String entityNum;
        /**
         * Points back to DataRuleInfo, which is how one rule nests inside another.
         */
        private DataRuleInfo dataRule;

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public void setEntityNum(String entityNum) {
            this.entityNum = entityNum;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }

    /**
     * 基础资料属性的数据规则
     */
    public static class BdPropsDataRule implements Serializable {

        private static final long serialVersionUID = 1L;

        private String propKey;
        private String propEntNum;
        /**
         * The same recursive link as in PermItemsDataRule, keyed here by property instead of by
         * permission item.
         */
        private DataRuleInfo dataRule;

        public String getPropKey() {
            return propKey;
        }

        public void setPropKey(String propKey) {
            this.propKey = propKey;
        }

        public String getPropEntNum() {
            return propEntNum;
        }

        public void setPropEntNum(String propEntNum) {
            this.propEntNum = propEntNum;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    /**
     * Named like a boolean getter but returns Boolean, so unboxing it in a condition throws
     * NullPointerException when enable was never set.
     */
    public Boolean isEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public FilterCondition getRule() {
        return rule;
    }

    public void setRule(FilterCondition rule) {
        this.rule = rule;
    }

    public List<PermItemsDataRule> getPermItemsDataRule() {
        return permItemsDataRule;
    }

    public void setPermItemsDataRule(List<PermItemsDataRule> permItemsDataRule) {
        this.permItemsDataRule = permItemsDataRule;
    }

    public List<BdPropsDataRule> getBdPropsDataRule() {
        return bdPropsDataRule;
    }

    public void setBdPropsDataRule(List<BdPropsDataRule> bdPropsDataRule) {
        this.bdPropsDataRule = bdPropsDataRule;
    }
}
