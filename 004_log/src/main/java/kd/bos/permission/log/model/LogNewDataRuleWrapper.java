/*
 * Holds a role's data rules by permission item together with its base-data property rules. It
 * derives from both lists the distinct app and entity pairs they touch, first as "app|entity"
 * strings and then as single-entry maps.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 角色的数据规则（按权限项）及基础资料属性数据规则
 */
public class LogNewDataRuleWrapper implements Serializable {

    private static final long serialVersionUID = -4716386035560927615L;

    private List<LogNewDataRule> ruleList = new ArrayList<>(8);

    private List<LogNewDataRuleProp> propList = new ArrayList<>(8);

    public LogNewDataRuleWrapper() {
    }

    public LogNewDataRuleWrapper(List<LogNewDataRule> ruleList, List<LogNewDataRuleProp> propList) {
        this.ruleList = ruleList;
        this.propList = propList;
    }

    /**
     * 规则涉及的 "应用|实体"（基础资料属性规则取属性所在实体）
     */
    public Set<String> getNewDRAppEntitySet() {
        Set<String> set = new LinkedHashSet<>(16);
        // Rules are added before property rules, and the LinkedHashSet keeps the first occurrence
        // of each pair; a null id is concatenated as the text null.
        ruleList.forEach(one -> set.add(one.getAppId() + "|" + one.getEntityId()));
        propList.forEach(one -> set.add(one.getAppId() + "|" + one.getEntityId()));
        return set;
    }

    /**
     * 每项一个 {应用ID: 实体编码} 的map
     */
    public List<Map<String, String>> getNewDRAppEntityList() {
        List<Map<String, String>> list = new ArrayList<>(16);
        for (String appEntity : getNewDRAppEntitySet()) {
            // With limit 2 only the first "|" splits, so "app1|ent1" becomes the map {app1=ent1}.
            String[] split = appEntity.split("\\|", 2);
            Map<String, String> map = new HashMap<>(2);
            map.put(split[0], split[1]);
            list.add(map);
        }
        return list;
    }

    public List<LogNewDataRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogNewDataRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogNewDataRuleProp> getPropList() {
        return propList;
    }

    public void setPropList(List<LogNewDataRuleProp> propList) {
        this.propList = propList;
    }
}
