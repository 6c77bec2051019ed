/*
 * Holds one data rule scheme: its id, number, localized name and a list of entries. Each entry
 * names an application and an entity and carries the DataRuleInfo used for that entity. The
 * entries form a plain list, so nothing here stops the same entity from appearing in more than one
 * entry.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 数据规则方案: 按应用与业务对象的数据规则分录
 */
public class DataRulesInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    /**
     * Starts empty and mutable; the setter stores the given list by reference, so later changes to
     * that list show here.
     */
    private List<DataRulesEntryInfo> entryInfos = new ArrayList<>();

    /**
     * 方案分录: 应用、业务对象及其数据规则
     */
    public static class DataRulesEntryInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String appId;
        private String entityNum;
        /**
         * A full rule object, which may itself nest further rules through its own lists.
         */
        private DataRuleInfo dataRule;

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

    public List<DataRulesEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<DataRulesEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
