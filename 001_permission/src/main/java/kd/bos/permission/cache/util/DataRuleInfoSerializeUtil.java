/*
 * Converts DataRuleInfo objects to and from JSON text with fastjson. Writing is one generic bean
 * serialization, while reading walks the parsed tree by hand and copies only non-empty values into
 * a fresh DataRuleInfo. The "detail" flag picks the shape. A detail rule carries a filter
 * condition made of rows and their values. A non-detail rule carries nested rules for each
 * permission item and each base-data property. Each nested rule is rebuilt by a recursive call,
 * and one whose detail flag is explicitly false is rejected with a KDException.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRuleInfo.BdPropsDataRule;
import kd.bos.permission.model.DataRuleInfo.PermItemsDataRule;
import kd.bos.util.StringUtils;

public class DataRuleInfoSerializeUtil {

    /**
     * The output's property names must match the keys that fromJsonStr reads, such as appId,
     * detail, rule and permItemsDataRule, or a round trip loses those values.
     */
    public static String toJsonStr(DataRuleInfo dri) {
        return JSON.toJSONString(dri);
    }

    /**
     * Null or empty input returns null. Any key that is absent or empty is skipped, so the new
     * DataRuleInfo keeps its own default for that field. An array element that is not a JSON
     * object fails its cast with a ClassCastException.
     */
    public static DataRuleInfo fromJsonStr(String dataRuleJson) throws KDException {
        if (StringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        JSONObject parseObject = JSON.parseObject(dataRuleJson);

        DataRuleInfo dri = new DataRuleInfo();

        String appId = parseObject.getString("appId");
        if (StringUtils.isNotEmpty(appId)) {
            dri.setAppId(appId);
        }
        String description = parseObject.getString("description");
        if (StringUtils.isNotEmpty(description)) {
            dri.setDescription(description);
        }
        // getBooleanValue yields false when the key is missing, so a rule without "detail" is read
        // as non-detail and goes to the else branch below.
        boolean isDetail = parseObject.getBooleanValue("detail");
        dri.setDetail(isDetail);
        String entityNum = parseObject.getString("entityNum");
        if (StringUtils.isNotEmpty(entityNum)) {
            dri.setEntityNum(entityNum);
        }
        Long id = parseObject.getLong("id");
        if (id != null) {
            dri.setId(id);
        }
        // Each entry maps a locale key to its text. A value that is not a string fails the cast to
        // String.
        JSONObject nameMap = parseObject.getJSONObject("name");
        if (!CollectionUtils.isEmpty(nameMap)) {
            ILocaleString lsName = new LocaleString();
            for (Map.Entry<String, Object> entry : nameMap.entrySet()) {
                lsName.put(entry.getKey(), (String) entry.getValue());
            }
            dri.setName(lsName);
        }
        String number = parseObject.getString("number");
        if (StringUtils.isNotEmpty(number)) {
            dri.setNumber(number);
        }
        // Only the branch matching the flag is read. Keys that belong to the other shape, for
        // example "rule" on a non-detail rule, are ignored.
        if (isDetail) {
            JSONObject ruleJsonObj = parseObject.getJSONObject("rule");
            if (ruleJsonObj != null) {
                // The condition is set on the rule even when filterRow is missing or empty. A
                // detail rule that has a rule object therefore always gets a condition, possibly
                // with no rows.
                FilterCondition fc = new FilterCondition();

                JSONArray filterRows = ruleJsonObj.getJSONArray("filterRow");
                if (!CollectionUtils.isEmpty(filterRows)) {
                    List<SimpleFilterRow> sfrList = new ArrayList<>();
                    for (Object filterRowObj : filterRows) {
                        JSONObject filterRowJsonObj = (JSONObject) filterRowObj;
                        String filterRowId = filterRowJsonObj.getString("id");
                        String leftBracket = filterRowJsonObj.getString("leftBracket");
                        String compareType = filterRowJsonObj.getString("compareType");
                        String compareTypeDesc = filterRowJsonObj.getString("compareTypeDesc");
                        String fieldName = filterRowJsonObj.getString("fieldName");
                        String rightBracket = filterRowJsonObj.getString("rightBracket");
                        String logic = filterRowJsonObj.getString("logic");
                        String entityNumber = filterRowJsonObj.getString("entityNumber");

                        SimpleFilterRow sfr = new SimpleFilterRow();

                        if (StringUtils.isNotEmpty(filterRowId)) {
                            sfr.setId(filterRowId);
                        }
                        if (StringUtils.isNotEmpty(leftBracket)) {
                            sfr.setLeftBracket(leftBracket);
                        }
                        if (StringUtils.isNotEmpty(compareType)) {
                            sfr.setCompareType(compareType);
                        }
                        if (StringUtils.isNotEmpty(compareTypeDesc)) {
                            sfr.setCompareTypeDesc(compareTypeDesc);
                        }
                        if (StringUtils.isNotEmpty(fieldName)) {
                            sfr.setFieldName(fieldName);
                        }
                        if (StringUtils.isNotEmpty(rightBracket)) {
                            sfr.setRightBracket(rightBracket);
                        }
                        if (StringUtils.isNotEmpty(logic)) {
                            sfr.setLogic(logic);
                        }
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            sfr.setEntityNumber(entityNumber);
                        }

                        // Values are read only when the row has a non-empty "value" array.
                        // Otherwise the row keeps whatever value list SimpleFilterRow starts with.
                        JSONArray filterValues = filterRowJsonObj.getJSONArray("value");
                        if (!CollectionUtils.isEmpty(filterValues)) {
                            List<FilterValue> fvList = new ArrayList<>();
                            for (Object filterValue : filterValues) {
                                JSONObject filterValueJsonObj = (JSONObject) filterValue;
                                String filterValueId = filterValueJsonObj.getString("id");
                                String filterValueStr = filterValueJsonObj.getString("value");

                                // A FilterValue is added even when both id and value are empty, so
                                // the list length always equals the JSON array length.
                                FilterValue fv = new FilterValue();
                                if (StringUtils.isNotEmpty(filterValueId)) {
                                    fv.setId(filterValueId);
                                }
                                if (StringUtils.isNotEmpty(filterValueStr)) {
                                    fv.setValue(filterValueStr);
                                }

                                fvList.add(fv);
                            }

                            sfr.setValue(fvList);
                        }

                        // Rows are appended in JSON array order, so their bracket and logic fields
                        // keep the sequence they were stored in.
                        sfrList.add(sfr);
                    }

                    fc.setFilterRow(sfrList);
                }

                dri.setRule(fc);
            }
        } else {
            JSONArray pidrJsonArr = parseObject.getJSONArray("permItemsDataRule");
            if (!CollectionUtils.isEmpty(pidrJsonArr)) {

                List<PermItemsDataRule> pidrList = new ArrayList<>();
                for (Object pidrObj : pidrJsonArr) {
                    PermItemsDataRule pidr = new PermItemsDataRule();

                    JSONObject pidrJsonObj = (JSONObject) pidrObj;
                    String permItemId = pidrJsonObj.getString("permItemId");

                    // Unlike the top-level fields, permItemId is set without an emptiness check,
                    // so a missing key stores null.
                    pidr.setPermItemId(permItemId);

                    JSONObject dataRuleJsonObj = pidrJsonObj.getJSONObject("dataRule");

                    // Boolean.FALSE.equals matches only an explicit false. For {"detail":false}
                    // the method throws. For a dataRule with no detail key, getBoolean returns
                    // null and the check passes. That nested rule is then parsed as non-detail by
                    // the recursive call.
                    if (Boolean.FALSE.equals(dataRuleJsonObj.getBoolean("detail"))) {
                        throw new KDException(new ErrorCode("datarule_not_detail", ResManager.loadKDString("当前数据规则方案配置了非明细方案，可能数据有问题，请检查", "DataRuleInfoSerializeUtil_0", "bos-permission-cache", new Object[0])),new Object[]{});
                    }

                    // The nested object is turned back into text and parsed by this same method. A
                    // nested detail rule therefore yields its own filter condition through the
                    // branch above.
                    DataRuleInfo pidrDataRule = fromJsonStr(dataRuleJsonObj.toString());

                    pidr.setDataRule(pidrDataRule);

                    pidrList.add(pidr);
                }

                // Items stay in JSON order. One item whose nested rule fails the check aborts the
                // whole parse, so no partial list is set.
                dri.setPermItemsDataRule(pidrList);
            }

            JSONArray bdPropsDataRule = parseObject.getJSONArray("bdPropsDataRule");
            if (!CollectionUtils.isEmpty(bdPropsDataRule)) {

                List<BdPropsDataRule> bpdrList = new ArrayList<>();

                for (Object bpdrObj: bdPropsDataRule) {
                    BdPropsDataRule bpdr = new BdPropsDataRule();
                    JSONObject bpdrJsonObj = (JSONObject) bpdrObj;
                    String propEntNum = bpdrJsonObj.getString("propEntNum");
                    String propKey = bpdrJsonObj.getString("propKey");

                    // Both values are copied as read, and null is stored when a key is absent.
                    bpdr.setPropEntNum(propEntNum);
                    bpdr.setPropKey(propKey);

                    JSONObject dataRuleJsonObj = bpdrJsonObj.getJSONObject("dataRule");

                    // This is the same explicit-false check as for permission items, but it raises
                    // its own error code so the two cases can be told apart.
                    if (Boolean.FALSE.equals(dataRuleJsonObj.getBoolean("detail"))) {
                        throw new KDException(new ErrorCode("basedata_datarule_not_detail", ResManager.loadKDString("基础资料属性的数据规则方案配置了非明细方案，可能数据有问题，请检查", "DataRuleInfoSerializeUtil_1", "bos-permission-cache", new Object[0])),new Object[]{});
                    }

                    DataRuleInfo bdprDataRule = fromJsonStr(dataRuleJsonObj.toString());

                    bpdr.setDataRule(bdprDataRule);

                    bpdrList.add(bpdr);
                }

                // A non-detail rule can end up with both lists, either one, or neither, depending
                // on which arrays are non-empty.
                dri.setBdPropsDataRule(bpdrList);
            }
        }

        // A detail rule returned here never has permission-item or base-data lists set, and a
        // non-detail rule never has a filter condition set.
        return dri;
    }
}
