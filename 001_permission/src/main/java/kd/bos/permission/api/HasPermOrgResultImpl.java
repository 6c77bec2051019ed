/*
 * Same shape as the dimension object result, for orgs: a flag meaning every org plus a list of org
 * ids, written to JSON text by toSerializeStr and rebuilt by fromSerializeStr. Fields are final;
 * the list is kept as given.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class HasPermOrgResultImpl implements HasPermOrgResult, Serializable {

    private static final long serialVersionUID = 1L;
    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    /**
     * JSON text for the cache, read back by fromSerializeStr.
     */
    public String toSerializeStr() {
        return "{\"hasAllOrgPerm\":" + hasAllOrgPerm + ",\"hasPermOrgs\":" + hasPermOrgs + "}";
    }

    /**
     * Null or empty text gives null. Ids come back as Long whatever number type the JSON reader chose.
     */
    public static HasPermOrgResultImpl fromSerializeStr(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(str, Map.class);
        // A missing or null hasPermOrgs key yields an empty list rather than null.
        List<?> ids = (List<?>) map.get("hasPermOrgs");
        List<Long> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Object id : ids) {
                list.add(Long.valueOf(String.valueOf(id)));
            }
        }
        // Boolean.TRUE.equals makes a missing key, a null, or a non-boolean value such as the
        // string "true" read as false.
        return new HasPermOrgResultImpl(Boolean.TRUE.equals(map.get("hasAllOrgPerm")), list);
    }
}
