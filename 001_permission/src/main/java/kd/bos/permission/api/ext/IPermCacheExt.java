package kd.bos.permission.api.ext;

import java.util.List;

/**
 * Extension point for the permission cache: a plug-in registers extra cache types (cleared with
 * the permission caches) and extra metadata numbers.
 */
public interface IPermCacheExt {

    /**
     * Both defaults return null, not an empty list, so callers must allow for null.
     */
    default List<String> registerCacheTypeList() {
        return null;
    }

    default List<String> registerMetaDataList() {
        return null;
    }
}
