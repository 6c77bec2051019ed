package kd.bos.permission.api.ext;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Extension point for data rules: a plug-in registered under this name adds its own filter (or
 * script) to the standard data rule of a user on an entity. A null result adds nothing.
 */
public interface IDataRuleExt {

    /**
     * Both defaults return null, so a plug-in overrides only the variant it supplies.
     */
    default QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        return null;
    }

    /**
     * userId is boxed here, unlike in getDataRule, so it can be null.
     */
    default String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        return null;
    }
}
