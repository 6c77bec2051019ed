/*
 * Pairs an all-objects flag with a list of dimension object ids and gives the pair a JSON text
 * form for caching: toSerializeStr writes both values and fromSerializeStr parses them back
 * through a generic Map. The fields are final, but the list is stored as passed, not copied.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class HasPermDimObjResultImpl implements HasPermDimObjResult, Serializable {

    private static final long serialVersionUID = 1L;
    private final boolean hasAllDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResultImpl(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    @Override
    public boolean hasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }

    @Override
    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }

    /**
     * JSON text for the cache, read back by fromSerializeStr.
     */
    public String toSerializeStr() {
        // Built by concatenation: true with [1, 2] gives
        // {"hasAllDimObjPerm":true,"hasPermDimObjs":[1, 2]}, since List.toString prints a
        // JSON-shaped array for numbers; a null list prints null, which reads back as an empty
        // list.
        return "{\"hasAllDimObjPerm\":" + hasAllDimObjPerm + ",\"hasPermDimObjs\":" + hasPermDimObjs + "}";
    }

    /**
     * Null or empty text gives null. Ids come back as Long whatever number type the JSON reader chose.
     */
    public static HasPermDimObjResultImpl fromSerializeStr(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(str, Map.class);
        List<?> ids = (List<?>) map.get("hasPermDimObjs");
        List<Long> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Object id : ids) {
                // Going through text turns an Integer or a Long element alike into Long; an
                // element that is not an integer, a JSON null included, throws
                // NumberFormatException.
                list.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return new HasPermDimObjResultImpl(Boolean.TRUE.equals(map.get("hasAllDimObjPerm")), list);
    }
}
