/*
 * Holds one no-code data rule and converts it to and from the JSON text of its stored field, with
 * two keys: type, holding the enum code, and rule. toDataRule and parseNoCodeRule read that text;
 * toNoCodeRuleField writes it back.
 */
package kd.bos.permission.nocode.model;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 无代码数据规则：类型与自定义条件，整体以 JSON 存在数据规则的 nocoderule 字段
 */
public class DataRule {

    private long id;
    /**
     * Starts as ALL, so a rule built empty or parsed from blank text has the ALL type.
     */
    private DataRuleTypeEnum type = DataRuleTypeEnum.ALL;
    /** 自定义条件（交给无代码运行服务转换为过滤条件） */
    private String noCodeRule;

    public static DataRule toDataRule(String noCodeRuleField) {
        DataRule dataRule = new DataRule();
        dataRule.parseNoCodeRule(noCodeRuleField);
        return dataRule;
    }

    /** 空值保持默认（全部） */
    public void parseNoCodeRule(String noCodeRuleField) {
        if (StringUtils.isBlank(noCodeRuleField)) {
            return;
        }
        JSONObject json = JSONObject.parseObject(noCodeRuleField);
        // An unknown or missing type code falls back to ALL through DataRuleTypeEnum.of; a missing
        // rule key sets noCodeRule to null, replacing any earlier value.
        this.type = DataRuleTypeEnum.of(json.getString("type"));
        this.noCodeRule = json.getString("rule");
    }

    public String toNoCodeRuleField() {
        JSONObject json = new JSONObject();
        // The id is not written, so a round trip through the text keeps only type and rule.
        // Example: CUSTOM with rule r writes type 3 and rule r, and parsing that text restores
        // both.
        json.put("type", type.getValue());
        json.put("rule", noCodeRule);
        return json.toJSONString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DataRuleTypeEnum getType() {
        return type;
    }

    public void setType(DataRuleTypeEnum type) {
        this.type = type;
    }

    public String getNoCodeRule() {
        return noCodeRule;
    }

    public void setNoCodeRule(String noCodeRule) {
        this.noCodeRule = noCodeRule;
    }

    @Override
    public String toString() {
        return "id=" + id + ", type=" + type + ", rule=" + noCodeRule;
    }
}
