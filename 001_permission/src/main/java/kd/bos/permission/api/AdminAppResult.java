/*
 * Holds whether an admin app range applies, together with the list of app ids, and turns that pair
 * into a small JSON object and back. toString returns the same JSON. One factory parses a JSON
 * string, and the other rebuilds an instance from a map that was already parsed.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class AdminAppResult implements Serializable {
    private static final long serialVersionUID = -2792635936116526350L;
    private boolean needAdminAppRange = false;
    private List<String> appIds = new ArrayList<>();

    /**
     * Keeps the list passed in rather than a copy, so later changes by the caller show through
     * getAppIds; a null list replaces the empty default.
     */
    public AdminAppResult(boolean pNeedAdminAppRange, List<String> pAppIds) {
        this.needAdminAppRange = pNeedAdminAppRange;
        this.appIds = pAppIds;
    }

    public boolean needAdminAppRange() {
        return this.needAdminAppRange;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Writes the boolean literally and leaves the list to SerializationUtils, so true with ["a"]
     * comes out as {"needAdminAppRange":true,"appIds":["a"]}.
     */
    public String toSerializeStr() {
        return "{\"needAdminAppRange\":" + this.needAdminAppRange + ",\"appIds\":" + SerializationUtils.toJsonString(this.appIds) + "}";
    }

    public static AdminAppResult fromSerializeStr(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }

        Map<String, Object> map = SerializationUtils.fromJsonString(str, Map.class);
        return AdminAppResult.fromSerializeStr(map);
    }

    public static AdminAppResult fromSerializeStr(Map map) {
        if (map == null) {
            return null;
        }

        // The map must hold needAdminAppRange as a Boolean, because unboxing a missing value
        // throws NullPointerException; appIds is cast as-is and may be null.
        boolean tempNeedAdminAppRange = (boolean) map.get("needAdminAppRange");
        List<String> appIds = (List<String>) map.get("appIds");

        return new AdminAppResult(tempNeedAdminAppRange, appIds);
    }

    @Override
    public String toString() {
        return this.toSerializeStr();
    }
}
